/*
 * Checked exception that carries only a message, so callers must declare or catch it.
 */
package de.brametor.mailarchive.exception;

/**
 * Exception-wrapper.
 */
public class MailAgeException extends Exception {

    public MailAgeException(final String message) {
        super(message);
    }
}
