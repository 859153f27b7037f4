/*
 * One directory watcher in an archive's services, with required directory and pattern attributes.
 * Its parser is chosen by element name: mailfile gives MailfileParserConfig and bennomailfile
 * gives BennoMailfileParserConfig.
 */
package de.brametor.mailarchive.config;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementUnion;
import org.simpleframework.xml.Root;

@Root(name = "service")
public class DirectoryWatchConfig implements IDirectoryWatchConfig {

    /**
     * Both attributes are required in XML, so these defaults hold only for objects built in code.
     */
    @Attribute(name = "directory")
    public String directory = "";

    @Attribute(name = "pattern")
    public String pattern = ".*";

    @ElementUnion(value = { @Element(name = "mailfile", type = MailfileParserConfig.class),
            @Element(name = "bennomailfile", type = BennoMailfileParserConfig.class) })
    public AbstractParserConfig parser;

    /**
     * Default constructor
     */
    public DirectoryWatchConfig() {
    }

    @Override
    public String getDirectory() {
        return directory;
    }

    @Override
    public String getPattern() {
        return pattern;
    }

    @Override
    public IFileParserConfig getParser() {
        return parser;
    }

}
