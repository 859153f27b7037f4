package de.brametor.mailarchive.config;

import de.brametor.mailarchive.parser.IFileParser;

import org.simpleframework.xml.Root;

/**
 * Configuration interface for getting a parser that handles files
 */
@Root(name="parser")
public interface FileParserConfig {
	/**
	 * Get the configured parser
	 * @return The IFileParser to use
	 */
	IFileParser getParser();
}
