package de.brametor.mailarchive.rest.exception;

/**
 * Exception thrown when a requested resource is not found.
 */
public class ResourceNotFoundException extends RuntimeException {

    /**
     * Unchecked, so methods throwing it need no throws clause.
     */
    public ResourceNotFoundException(String message) {
        super(message);
    }
}
