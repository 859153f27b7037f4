/*
 * Two storage-URL mail types, each carrying the lowercase string returned by getValue.
 */
package de.brametor.mailarchive.bennoimport.core.storageurl;

public enum StorageUrlMailType {
	MSJOURNAL ("msjournal"),
	STANDARD ("standard");

	private final String value;

	StorageUrlMailType(String s) {
		this.value = s;
	}

	public String getValue() {
		return this.value;
	}
}
