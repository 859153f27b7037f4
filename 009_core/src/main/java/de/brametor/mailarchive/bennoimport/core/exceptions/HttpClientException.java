package de.brametor.mailarchive.bennoimport.core.exceptions;

/**
 * Unchecked exception for failed or refused HTTP requests of the REST clients.
 */
public class HttpClientException extends RuntimeException {

    public HttpClientException(String message) {
        super(message);
    }

    public HttpClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
