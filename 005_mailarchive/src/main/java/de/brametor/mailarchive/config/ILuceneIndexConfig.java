/*
 * Read-only view of Lucene index settings: version, directory and the two timeouts.
 */
package de.brametor.mailarchive.config;

import org.apache.lucene.util.Version;

public interface ILuceneIndexConfig {

    Version getVersion();
    String getDirectory();
    Integer getIndexTimeout();
    Integer getIndexCommitTimeout();
}
