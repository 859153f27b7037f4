/*
 * Reports a failed user/password lookup as a Spring Security AuthenticationException; both
 * constructors put the given username into the message, and one also keeps the cause.
 */
package de.brametor.mailarchive.bennoauth.exception;

import org.springframework.http.HttpStatus;
import org.springframework.security.core.AuthenticationException;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Maps this exception to HTTP 417 when Spring MVC resolves it.
 */
@ResponseStatus(HttpStatus.EXPECTATION_FAILED)
public class AccessDataNotCorrectException extends AuthenticationException {

    public AccessDataNotCorrectException(String username) {
        super(String.format("Cannot find user/password : %s", username));
    }

    public AccessDataNotCorrectException(String username, Throwable ex) {
        super(String.format("Cannot find user/password : %s", username), ex);
    }
}
