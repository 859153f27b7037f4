package de.brametor.mailarchive.authentication.protocol;

/**
 * An error code reported by the authentication program, with its configured message.
 */
public class BennoAuthError {

    private final String code;
    private final String message;

    public BennoAuthError(String code, String message) {
        this.code = code;
        this.message = message;
    }
}
