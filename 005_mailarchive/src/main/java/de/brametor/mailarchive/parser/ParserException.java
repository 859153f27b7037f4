package de.brametor.mailarchive.parser;

/**
 * A mail file or stream could not be parsed.
 */
public class ParserException extends Exception {

    private static final long serialVersionUID = 1L;

    public ParserException(String message) {
        super(message);
    }
}
