/*
 * Pairs the HTTP headers produced by an authentication handler with the handler that built them,
 * so a caller can also reach that handler's modifyUrl.
 */
package de.brametor.mailarchive.bennoimport.smtp.authentication;

import java.util.Map;

public class AuthResult {

    private final Map<String, String> headers;
    /**
     * Both handlers shown pass themselves here.
     */
    private final AuthenticationHandler successfulHandler;

    public AuthResult(Map<String, String> headers,
                      AuthenticationHandler handler) {
        this.headers = headers;
        this.successfulHandler = handler;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public AuthenticationHandler getSuccessfulHandler() {
        return successfulHandler;
    }
}
