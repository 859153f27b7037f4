/*
 * Unchecked exception with a message from the caller and an optional cause, so no throws clause is
 * needed.
 */
package de.brametor.mailarchive.bennoauth.exception;

public class ClientNotFoundException extends RuntimeException {
    public ClientNotFoundException(String message) {
        super(message);
    }

    public ClientNotFoundException(String message, Throwable ex) {
        super(message, ex);
    }
}
