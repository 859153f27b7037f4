/*
 * Unchecked exception with a message from the caller and an optional cause, so callers need not
 * declare it.
 */
package de.brametor.mailarchive.bennoauth.exception;

public class AttributeNotFoundException extends RuntimeException {
    public AttributeNotFoundException(String message) {
        super(message);
    }

    public AttributeNotFoundException(String message, Throwable ex) {
        super(message, ex);
    }
}
