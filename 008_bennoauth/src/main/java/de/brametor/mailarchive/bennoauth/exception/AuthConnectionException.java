/*
 * Authentication failure raised for connection problems to the benno_auth.d service; as an
 * AuthenticationException it goes through Spring Security's failure handling, with HTTP 417 set by
 * the annotation.
 */
package de.brametor.mailarchive.bennoauth.exception;

import org.springframework.http.HttpStatus;
import org.springframework.security.core.AuthenticationException;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.EXPECTATION_FAILED)
public class AuthConnectionException extends AuthenticationException {

    public AuthConnectionException(){
        super("Connection problems to benno_auth.d service");
    }

    /**
     * Only constructor that takes a custom message; the other two use the fixed connection text.
     */
    public AuthConnectionException(String message, Throwable ex){
        super(message, ex);
    }

    public AuthConnectionException(Throwable exception){
        super("Connection problems to benno_auth.d service", exception);
    }
}
