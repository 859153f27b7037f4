package de.brametor.mailarchive.parser;

import de.brametor.mailarchive.maildocument.MailDocument;

import java.io.IOException;
import java.nio.file.Path;

/**
 * An {@code IFileParser} represents a mail/file parser that parses a single E-mail to a
 * {@code MailDocument}
 * 
 * An implementation should opt for a mail parser.  
 * @see {@code IStreamParser} for additional features which are often used with parsers
 */
public interface IFileParser {

    /**
     * Parses a given file and returns a @{code MailDocument}
     * @param fileName The file location
     * @return A {@code MailDocument}
     * @throws IOException If there's a file problem (not found, permission denied, etc)
     * @throws ParserException 
     */
    MailDocument parseFile(Path fileName) throws IOException, ParserException;
}
