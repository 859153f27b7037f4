/*
 * Authentication failure with a message chosen by the caller and an optional cause; the annotation
 * maps it to HTTP 417 Expectation Failed when Spring MVC resolves it.
 */
package de.brametor.mailarchive.bennoauth.exception;

import org.springframework.http.HttpStatus;
import org.springframework.security.core.AuthenticationException;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.EXPECTATION_FAILED)
public class RestAuthenticationError extends AuthenticationException {
    public RestAuthenticationError(String message) {
        super(message);
    }

    public RestAuthenticationError(String message, Throwable ex) {
        super(message, ex);
    }


}
