/*
 * Checked exception that carries only a message, so callers must declare or catch it.
 */
package de.brametor.mailarchive.exception;

/**
 * Exception-wrapper.
 */
public class IdNotFoundException extends Exception {

    public IdNotFoundException(final String message) {
        super(message);
    }
}
