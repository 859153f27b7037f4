/*
 * Thrown by processContainer when the collected page holds more entries than maxResponseSize; it
 * keeps both sizes for callers.
 */
package de.brametor.mailarchive.journal;

/**
 * Exception thrown when the response would exceed the maximum allowed size.
 */
public class ResponseTooLargeException extends JournalProcessingException {

    private final int requestedSize;
    private final int maxAllowedSize;

    public ResponseTooLargeException(int requestedSize, int maxAllowedSize) {
        // For example, sizes 12000 and 10000 give "Response size 12000 exceeds maximum allowed
        // size 10000".
        super(String.format("Response size %d exceeds maximum allowed size %d",
            requestedSize, maxAllowedSize));
        this.requestedSize = requestedSize;
        this.maxAllowedSize = maxAllowedSize;
    }

    public int getRequestedSize() {
        return requestedSize;
    }

    public int getMaxAllowedSize() {
        return maxAllowedSize;
    }
}
