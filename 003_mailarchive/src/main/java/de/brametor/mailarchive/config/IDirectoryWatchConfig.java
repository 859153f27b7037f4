/*
 * Pairs a watched directory and file pattern with the parser configuration to use.
 */
package de.brametor.mailarchive.config;

public interface IDirectoryWatchConfig {

	String getDirectory();

	String getPattern();

	IFileParserConfig getParser();
}
