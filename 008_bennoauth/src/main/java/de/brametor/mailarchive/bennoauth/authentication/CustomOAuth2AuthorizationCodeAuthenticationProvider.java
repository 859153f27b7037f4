/*
 * Passes both AuthenticationProvider calls unchanged to a library authorization-code provider,
 * which is built once from the given authorization service and token generator. This class
 * therefore adds no behaviour of its own. Which authentication types it accepts, and what it
 * returns or throws, are decided entirely by the library provider.
 */
package de.brametor.mailarchive.bennoauth.authentication;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2Token;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2AuthorizationCodeAuthenticationProvider;
import org.springframework.security.oauth2.server.authorization.token.OAuth2TokenGenerator;

/**
 * Grants tokens for an authorization code, with the authorization service and token generator of
 * the server configuration. The library's provider is final, so it is wrapped here.
 */
public class CustomOAuth2AuthorizationCodeAuthenticationProvider implements AuthenticationProvider {

    private final AuthenticationProvider delegate;

    public CustomOAuth2AuthorizationCodeAuthenticationProvider(OAuth2AuthorizationService authorizationService,
            OAuth2TokenGenerator<? extends OAuth2Token> tokenGenerator) {
        // The same service and generator passed in here are those the configuration uses
        // elsewhere, so codes and tokens are read from and stored in one place.
        this.delegate = new OAuth2AuthorizationCodeAuthenticationProvider(authorizationService, tokenGenerator);
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        return delegate.authenticate(authentication);
    }

    @Override
    public boolean supports(Class<?> authentication) {
        return delegate.supports(authentication);
    }
}
