package de.brametor.mailarchive.bennoimport.core.exceptions;

/**
 * Custom exception for when a file is already written
 */
public class FileIsAlreadyWrittenException extends RuntimeException {
    /**
     * Unchecked, so callers need not catch it, though IProcessFile declares it.
     */
    public FileIsAlreadyWrittenException(String message) {
        super(message);
    }
}
