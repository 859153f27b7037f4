/*
 * Exposes the list of archive configs and the default archive as a string.
 */
package de.brametor.mailarchive.config;

import java.util.ArrayList;

public interface IArchiveGeneratorConfig {

	String getDefaultArchive();

	ArrayList<AbstractArchiveConfig> getArchives();
}
