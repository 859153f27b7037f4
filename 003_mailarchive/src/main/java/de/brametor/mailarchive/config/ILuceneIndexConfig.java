package de.brametor.mailarchive.config;

import org.apache.lucene.util.Version;

/**
 * Lucene-specific index settings. This is kept apart from IIndexConfig, which has no methods.
 */
public interface ILuceneIndexConfig {

	/**
	 * Gets version used for this index.
	 *
	 * @return Index specific lucene version
	 */
	Version getVersion();

	/**
	 * Returns the directory as string. The directory is not checked if
	 * it exists or anything else.
	 * @return The directory as string.
	 */
	String getDirectory();
}
