package de.brametor.mailarchive.parser;

import de.brametor.mailarchive.maildocument.MailDocument;

import java.io.InputStream;

/**
 * An interface to parse a single mail from an {@code InputStream}.
 *  
 * This is an optional additional feature parsers can support to read the file from a 
 * stream.
 * @see {@code IFileParser} as this parsers is a used as mail/file parser
 */
public interface IStreamParser {
    
    /**
     * Parses a single E-mail from a given stream
     * @param stream The stream with the E-mail
     * @return A MailDocument
     * @throws ParserException 
     */
    MailDocument parseStream(InputStream stream) throws ParserException;

    /**
     * Parses a single E-mail from a given stream
     * @param stream The stream with the E-mail
     * @return A MailDocument
     * @throws ParserException If parsing goes wrong
     */
    MailDocument parseSmimeStream(InputStream stream) throws ParserException;

    /**
     * Parses a single E-mail from a given stream
     * @param stream The stream with the E-mail
     * @param length The length of the E-mail
     * @return A MailDocument
     * @throws ParserException If parsing goes wrong
     */
    MailDocument parseSmimeStream(InputStream stream, int length) throws ParserException;

    /**
     * Parses a single E-mail from a given stream
     * @param stream The stream with the E-mail
     * @param length The length of the E-mail
     * @return A MailDocument
     * @throws ParserException If parsing goes wrong
     */
    MailDocument parseStream(InputStream stream, int length) throws ParserException;
    
}
