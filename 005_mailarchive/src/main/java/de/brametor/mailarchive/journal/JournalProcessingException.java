/*
 * A checked exception for failed journal work; processContainer wraps other exceptions in it and
 * rethrows instances of it unchanged.
 */
package de.brametor.mailarchive.journal;

/**
 * Exception thrown when journal processing fails.
 */
public class JournalProcessingException extends Exception {

    public JournalProcessingException(String message) {
        super(message);
    }

    public JournalProcessingException(String message, Throwable cause) {
        super(message, cause);
    }
}
