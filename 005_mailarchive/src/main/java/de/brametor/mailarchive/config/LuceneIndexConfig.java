/*
 * Lucene index settings parsed from a <luceneindex> element. LuceneIndex reads them in its config
 * constructor and compares the directory when reconfigured.
 */
package de.brametor.mailarchive.config;

import de.brametor.mailarchive.index.LuceneIndex;

import org.apache.lucene.util.Version;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class LuceneIndexConfig implements IIndexConfig, ILuceneIndexConfig {

    /**
     * Optional; when the attribute is absent, the value stays LuceneIndex.STANDARDVERSION, which
     * is LUCENE_33.
     */
    @Attribute(name = "version", required = false)
    public Version version = LuceneIndex.STANDARDVERSION;

    @Element(name = "directory")
    public String directory = "";

    /**
     * Both are optional, defaulting to 120 and 60; LuceneIndex passes them on to its
     * LuceneIndexWriter.
     */
    @Element(name = "indexTimeout", required = false)
    public Integer indexTimeout = 120;

    @Element(name = "indexCommitTimeout", required = false)
    public Integer indexCommitTimeout = 60;

    @Override
    public Version getVersion() {
        return version;
    }

    @Override
    public String getDirectory() {
        return directory;
    }

    @Override
    public Integer getIndexTimeout() {
        return indexTimeout;
    }

    @Override
    public Integer getIndexCommitTimeout() {
        return indexCommitTimeout;
    }
}
