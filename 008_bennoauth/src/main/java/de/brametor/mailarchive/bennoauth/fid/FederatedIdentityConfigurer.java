package de.brametor.mailarchive.bennoauth.fid;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.config.annotation.web.configurers.ExceptionHandlingConfigurer;
import org.springframework.security.config.annotation.web.configurers.oauth2.client.OAuth2LoginConfigurer;
import org.springframework.security.oauth2.client.InMemoryOAuth2AuthorizedClientService;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientService;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.client.registration.InMemoryClientRegistrationRepository;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;
import org.springframework.security.oauth2.core.user.OAuth2User;
import org.springframework.security.oauth2.server.authorization.token.OAuth2TokenCustomizer;
import org.springframework.stereotype.Component;

/**
 * Provides the ability to integrate OAuth 2.0 or OIDC client registrations into Benno_Auth.d.
 * It is applied as an {@link AbstractHttpConfigurer} on {@link HttpSecurity}.
 *
 * @see AbstractHttpConfigurer
 */
@Component
public final class FederatedIdentityConfigurer extends AbstractHttpConfigurer<FederatedIdentityConfigurer, HttpSecurity> {
    private static final Logger LOGGER = LogManager.getLogger(FederatedIdentityConfigurer.class);
    FederatedIdentityOAuth2TokenCustomizer federatedIdentityOAuth2TokenCustomizer;
    /**
     * Set by the bean method when a real ClientRegistrationRepository exists, or by init from
     * the application context if the bean method has not run on this instance yet.
     */
    OAuth2AuthorizedClientService oAuth2AuthorizedClientService;
    private String loginPageUrl = "/login";
    /**
     * Null keeps the library's default authorization base URI for both the entry point and
     * oauth2Login.
     */
    private String authorizationRequestUri;
    /**
     * Null handlers leave the success handler's defaults in place: OAuth2 does nothing, and OIDC
     * forwards to the OAuth2 handler.
     */
    private Consumer<OAuth2User> oauth2UserHandler;
    private Consumer<OidcUser> oidcUserHandler;

    /**
     * @return The stored implementation of OAuth2AuthorizedClientService. It provides access to OAuth2 authorization information
     */
    public OAuth2AuthorizedClientService getAuth2AuthorizedClientService() {
        return this.oAuth2AuthorizedClientService;
    }

    @Autowired
    public FederatedIdentityConfigurer(FederatedIdentityOAuth2TokenCustomizer federatedIdentityOAuth2TokenCustomizer) {
        this.federatedIdentityOAuth2TokenCustomizer = federatedIdentityOAuth2TokenCustomizer;
    }

    /**
     * Sets the URL to be used for redirecting an unauthenticated user to the login page.
     *
     * @param loginPageUrl URL where the User is redirected
     * @return the {@link FederatedIdentityConfigurer} for further configuration
     */
    public FederatedIdentityConfigurer loginPageUrl(String loginPageUrl) {
        this.loginPageUrl = loginPageUrl;
        return this;
    }

    /**
     * Sets the base {@code URI} used for authorizing clients.
     * The URI by default is {@code /oauth2/authorization}
     * and must include the {@code {registrationId}} path variable.
     *
     * @param authorizationRequestUri The base {@code URI} used for authorizing clients.
     * @return the {@link FederatedIdentityConfigurer} for further configuration
     */

    public FederatedIdentityConfigurer authorizationRequestUri(String authorizationRequestUri) {
        this.authorizationRequestUri = authorizationRequestUri;
        return this;
    }

    /**
     * Handler function for when an oauth2 user tries to log in.
     * The user is automatically redirected to the saved request location.
     *
     * @param oauth2UserHandler handler function for when an oauth2 user logs in
     * @return the {@link FederatedIdentityConfigurer} for further configuration
     */

    public FederatedIdentityConfigurer oauth2UserHandler(Consumer<OAuth2User> oauth2UserHandler) {
        this.oauth2UserHandler = oauth2UserHandler;
        return this;
    }

    /**
     * Handler function for when an Oidc user tries to log in.
     * The user is automatically redirected to the saved request location.
     *
     * @param oidcUserHandler handler function for when an oidc user logs in
     * @return the {@link FederatedIdentityConfigurer} for further configuration
     */
    public FederatedIdentityConfigurer oidcUserHandler(Consumer<OidcUser> oidcUserHandler) {
        this.oidcUserHandler = oidcUserHandler;
        return this;
    }

    /**
     * Centralized way to manage client authorization information.
     * The authorized clients are stored in memory.
     *
     * @param clientRegistrationRepository Repository of all OAuth2 client configurations
     * @return Returns an instance of OAuth2AuthorizedClientService that is used to store and access client authorizations
     */

    @Bean
    public OAuth2AuthorizedClientService oAuth2AuthorizedClientService(Optional<ClientRegistrationRepository> clientRegistrationRepository) {
        // The Optional lets the context start with no client registrations at all.
        if (clientRegistrationRepository.isPresent()) {
            // Stored so that init can give the same instance to the success handler and to
            // oauth2Login. It is only there if this method ran before init.
            oAuth2AuthorizedClientService = new InMemoryOAuth2AuthorizedClientService(clientRegistrationRepository.get());
            return oAuth2AuthorizedClientService;
        }

        // no client registration configured: the placeholder service is not stored in the field
        return createDummyOAuth2AuthorizedClientService();
    }

    private OAuth2AuthorizedClientService createDummyOAuth2AuthorizedClientService() {
        // InMemoryClientRegistrationRepository rejects an empty set of registrations, so one
        // placeholder registration is built.
        ClientRegistration clientRegistration = createDummyClientRegistration();
        ClientRegistrationRepository clientRegistrationRepository = createDummyClientRegistrationRepository(clientRegistration);
        return new InMemoryOAuth2AuthorizedClientService(clientRegistrationRepository);
    }

    private ClientRegistration createDummyClientRegistration() {
        // A random id cannot match a real registration id, and the "none" grant type serves no
        // real flow.
        return ClientRegistration.withRegistrationId(UUID.randomUUID().toString())
                .clientId("dummy-client-id")
                .authorizationGrantType(new AuthorizationGrantType("none"))
                .build();
    }

    private ClientRegistrationRepository createDummyClientRegistrationRepository(final ClientRegistration clientRegistration) {
        return new InMemoryClientRegistrationRepository(clientRegistration);
    }

    @Override
    public void init(HttpSecurity http) throws Exception {
        ApplicationContext applicationContext =
                http.getSharedObject(ApplicationContext.class);
        ClientRegistrationRepository clientRegistrationRepository;
        try {
            clientRegistrationRepository =
                    applicationContext.getBean(ClientRegistrationRepository.class);
            FederatedIdentityAuthenticationEntryPoint authenticationEntryPoint =
                    new FederatedIdentityAuthenticationEntryPoint(this.loginPageUrl, clientRegistrationRepository);

            // The custom URI must reach both the entry point and the authorization endpoint, or
            // the redirects and the endpoint would disagree.
            if (this.authorizationRequestUri != null) {
                authenticationEntryPoint.setAuthorizationRequestUri(this.authorizationRequestUri);
            }

            FederatedIdentityAuthenticationSuccessHandler authenticationSuccessHandler =
                    new FederatedIdentityAuthenticationSuccessHandler();

            // Overrides only when a handler is set, so the success handler's defaults otherwise
            // stay.
            if (this.oauth2UserHandler != null) {
                authenticationSuccessHandler.setOAuth2UserHandler(this.oauth2UserHandler);
            }
            if (this.oidcUserHandler != null) {
                authenticationSuccessHandler.setOidcUserHandler(this.oidcUserHandler);
            }

            authenticationSuccessHandler.setClientRegistrationRepository(clientRegistrationRepository);
            // Taken from the context if the bean method has not run on this instance yet.
            if (oAuth2AuthorizedClientService == null) {
                oAuth2AuthorizedClientService = applicationContext.getBean(OAuth2AuthorizedClientService.class);
            }
            authenticationSuccessHandler.setAuth2AuthorizedClientService(oAuth2AuthorizedClientService);

            http.exceptionHandling(exceptionHandling ->
                            exceptionHandling.authenticationEntryPoint(authenticationEntryPoint))
                    .oauth2Login(oauth2Login -> {
                        oauth2Login.successHandler(authenticationSuccessHandler);
                        oauth2Login.authorizedClientService(oAuth2AuthorizedClientService);

                        if (this.authorizationRequestUri != null) {
                            // The endpoint needs the base path without the placeholder, for
                            // example "/oauth2/authorization/{registrationId}" becomes
                            // "/oauth2/authorization".
                            String baseUri = this.authorizationRequestUri.replace("/{registrationId}", "");
                            oauth2Login.authorizationEndpoint(authorizationEndpoint ->
                                    authorizationEndpoint.baseUri(baseUri));
                        }
                    });

            // An already shared customizer is kept; this one only fills the gap.
            if (http.getSharedObject(OAuth2TokenCustomizer.class) == null) {
                http.setSharedObject(OAuth2TokenCustomizer.class, federatedIdentityOAuth2TokenCustomizer);
            }

        } catch (BeansException ex) {
            LOGGER.warn("No external OAuth2 client was specified. If you want to integrate another OAuth service, register it.");
        }

    }
}
