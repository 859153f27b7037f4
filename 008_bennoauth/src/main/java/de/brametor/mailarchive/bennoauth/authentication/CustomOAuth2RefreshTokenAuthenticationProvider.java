package de.brametor.mailarchive.bennoauth.authentication;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2Token;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2RefreshTokenAuthenticationProvider;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository;
import org.springframework.security.oauth2.server.authorization.token.OAuth2TokenGenerator;

/**
 * Grants new tokens for a refresh token, with the authorization service and token generator of the
 * server configuration. The library's provider is final, so it is wrapped here; it takes the
 * registered client from the authenticated client, so the repository is not consulted.
 */
public class CustomOAuth2RefreshTokenAuthenticationProvider implements AuthenticationProvider {

    private final AuthenticationProvider delegate;

    public CustomOAuth2RefreshTokenAuthenticationProvider(OAuth2AuthorizationService authorizationService,
            OAuth2TokenGenerator<? extends OAuth2Token> tokenGenerator, RegisteredClientRepository registeredClientRepository) {
        this.delegate = new OAuth2RefreshTokenAuthenticationProvider(authorizationService, tokenGenerator);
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
