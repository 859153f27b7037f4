/*
 * Checked exception that only wraps an underlying cause, passing it to Exception.
 */
package de.brametor.mailarchive.bennoimport.core.exceptions;

public class ClientBuilderException extends Exception {

    public ClientBuilderException(Throwable cause) {
        super(cause);
    }
}
