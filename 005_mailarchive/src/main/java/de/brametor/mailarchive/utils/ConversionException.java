package de.brametor.mailarchive.utils;

/**
 * A value could not be converted, e.g. a hex string with odd length or non-hex characters.
 */
public class ConversionException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConversionException(String message) {
        super(message);
    }
}
