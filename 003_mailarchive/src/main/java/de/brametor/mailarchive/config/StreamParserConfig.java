package de.brametor.mailarchive.config;

import de.brametor.mailarchive.parser.IStreamParser;

import org.simpleframework.xml.Root;

/**
 * Configuration interface for getting a parser that handles streams
 */
@Root(name="parser")
public interface StreamParserConfig {
    /**
     * Get the configured parser
     * @return The IStreamParser to use
     */
    IStreamParser getParser();
}
