/*
 * Unchecked exception with a caller-given message and an optional wrapped cause, so callers need
 * not declare it.
 */
package de.brametor.mailarchive.bennoauth.exception;

public class MissingParameterException extends RuntimeException{
    public MissingParameterException(String message) {
        super(message);
    }

    public MissingParameterException(String message, Throwable ex) {
        super(message, ex);
    }
}
