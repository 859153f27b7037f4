/*
 * Parser settings chosen by the bennomailfile element in DirectoryWatchConfig, reporting
 * FileParserType.BENNO; the header lists come from AbstractParserConfig.
 */
package de.brametor.mailarchive.config;

import org.simpleframework.xml.Root;

@Root(name = "parser")
public class BennoMailfileParserConfig extends AbstractParserConfig {

    /**
     * Default constructor
     */
    public BennoMailfileParserConfig() {
    }

    @Override
    public FileParserType getType() {
        return FileParserType.BENNO;
    }

}
