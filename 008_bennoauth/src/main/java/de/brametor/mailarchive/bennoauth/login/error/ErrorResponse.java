package de.brametor.mailarchive.bennoauth.login.error;

import java.io.Serializable;
import java.time.Instant;

/**
 * The Class ErrorResponse.
 */
public class ErrorResponse implements Serializable {

    /**
     * Whole seconds since the Unix epoch, set once at construction. There are no setters, so no
     * field changes after creation.
     */
    private Long errorTime;

    private String errorResponseType;

    private String errorMessage;

    public ErrorResponse(ErrorResponseType errorResponseType, String errorMessage) {
        this.errorTime = Instant.now().getEpochSecond();
        // Stores the constant's name, e.g. "ERR_AUTHZ". A null type throws NullPointerException
        // here.
        this.errorResponseType = errorResponseType.toString();
        this.errorMessage = errorMessage;
    }

    /**
     * Gets the error time.
     *
     * @return the error time
     */
    public Long getErrorTime() {
        return this.errorTime;
    }

    /**
     * Gets the error response type.
     *
     * @return the error response type
     */
    public String getErrorResponseType() {
        return this.errorResponseType;
    }

    /**
     * Gets the error message.
     *
     * @return the error message
     */
    public String getErrorMessage() {
        return this.errorMessage;
    }
}
