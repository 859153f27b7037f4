package de.brametor.mailarchive.rest.exception;

/**
 * Exception thrown when a size limit is exceeded.
 */
public class SizeLimitExceededException extends RuntimeException {
    
    /**
     * Unchecked as well; the message becomes the exception detail.
     */
    public SizeLimitExceededException(String message) {
        super(message);
    }
}
