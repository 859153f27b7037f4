/*
 * Callback interface for indexing completion, removal completion and indexing failure.
 */
package de.brametor.mailarchive.maildocument;

	public interface DocumentListener {
		public void indexingFinished();
		public void removingFinished();
		public void indexingError(Exception e);
	}
