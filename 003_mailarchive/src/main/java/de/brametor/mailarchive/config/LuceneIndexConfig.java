/*
 * Simple XML mapping for a Lucene index element, with a required directory child plus an optional
 * version attribute and indexTimeout child that keep their field defaults when absent.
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
	 * Falls back to LuceneIndex.STANDARDVERSION when the attribute is omitted.
	 */
	@Attribute(name = "version", required = false)
	public Version version = LuceneIndex.STANDARDVERSION;

	@Element(name = "directory")
	public String directory = "";

	@Element(name = "indexTimeout", required = false)
	public Integer indexTimeout = 120;

	@Override
	public Version getVersion() {
		return version;
	}

	@Override
	public String getDirectory() {
		return directory;
	}

}
