package de.brametor.mailarchive.archive.box;

import de.brametor.mailarchive.archive.IArchive;

import org.apache.lucene.store.Directory;

/**
 * Owner of the boxes. Its read-only flag is copied into the generator state, and shutdown closes
 * it.
 */
public interface IBoxHolder {
	public String getIdentifier();
	public IArchive getArchive();
	public boolean isReadOnly();
	Directory getIndexPath();
	public void close();
	/**
	 * Return a identifier that can be used to identify the location. This is for indexes a pathstring.
	 */
	public String getIndexPathString();
}
