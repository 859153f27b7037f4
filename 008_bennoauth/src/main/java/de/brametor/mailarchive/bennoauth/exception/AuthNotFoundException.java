/*
 * Authentication failure saying the benno_auth.d path is wrong; both constructors use the same
 * fixed message, and one also keeps the underlying cause.
 */
package de.brametor.mailarchive.bennoauth.exception;

import org.springframework.http.HttpStatus;
import org.springframework.security.core.AuthenticationException;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.EXPECTATION_FAILED)
public class AuthNotFoundException extends AuthenticationException {


    public AuthNotFoundException(){
        super("benno_auth.d path is not correct");
    }

    public AuthNotFoundException(Throwable exception){
        super("benno_auth.d path is not correct", exception);
    }
}
