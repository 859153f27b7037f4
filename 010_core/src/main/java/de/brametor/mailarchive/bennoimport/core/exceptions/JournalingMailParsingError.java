/*
 * Unchecked exception raised when a journal mail cannot be parsed or converted.
 */
package de.brametor.mailarchive.bennoimport.core.exceptions;

public class JournalingMailParsingError extends RuntimeException {
    public JournalingMailParsingError(String message) {
        super(message);
    }
}
