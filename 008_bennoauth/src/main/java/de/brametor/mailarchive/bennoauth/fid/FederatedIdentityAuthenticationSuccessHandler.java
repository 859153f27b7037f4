package de.brametor.mailarchive.bennoauth.fid;

import de.brametor.mailarchive.bennoauth.validator.OIDCTokenValidator;

import java.io.IOException;
import java.util.function.Consumer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientService;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;
import org.springframework.security.oauth2.core.user.OAuth2User;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler;

/**
 * Handles user authentication success.
 * Prior to being redirected to the application, the handler calls a callback for further action.
 */
public final class FederatedIdentityAuthenticationSuccessHandler implements AuthenticationSuccessHandler {
    private static final Logger LOGGER = LogManager.getLogger(FederatedIdentityAuthenticationSuccessHandler.class);
    /**
     * Runs after the user callbacks: redirects to the saved request if there is one, else to the
     * default target URL.
     */
    private final AuthenticationSuccessHandler delegate = new SavedRequestAwareAuthenticationSuccessHandler();
    /**
     * Must be set before the first OIDC login, because checkOidcToken hands it to the token
     * validator.
     */
    ClientRegistrationRepository clientRegistrationRepository;
    OAuth2AuthorizedClientService oAuth2AuthorizedClientService;

    /**
     * Called in FederatedIdentityConfigurer.init to provide the clientRegistrationRepository used to validate OIDC tokens
     *
     * @param clientRegistrationRepository Repository of all OAuth2 client configurations
     */
    public void setClientRegistrationRepository(ClientRegistrationRepository clientRegistrationRepository) {
        this.clientRegistrationRepository = clientRegistrationRepository;
    }

    public void setAuth2AuthorizedClientService(OAuth2AuthorizedClientService oAuth2AuthorizedClientService) {
        this.oAuth2AuthorizedClientService = oAuth2AuthorizedClientService;
    }

    /**
     * The default does nothing, so a login still succeeds when no handler was configured.
     */
    private Consumer<OAuth2User> oauth2UserHandler = (user) -> {
    };
    /**
     * The lambda reads the field on every call, so by default OIDC users reach whatever OAuth2
     * handler is current at login time, not at construction.
     */
    private Consumer<OidcUser> oidcUserHandler = (user) -> this.oauth2UserHandler.accept(user);

    @Override
    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response,
                                        Authentication authentication) throws IOException, ServletException {
        // Other authentication types skip the callbacks and go straight to the redirect.
        if (authentication instanceof OAuth2AuthenticationToken) {
            // OidcUser is tested first because an OidcUser is also an OAuth2User; swapping the
            // branches would let OIDC logins bypass token validation.
            if (authentication.getPrincipal() instanceof OidcUser) {
                // Validation runs before the callback. Any exception thrown here stops both the
                // callback and the redirect.
                checkOidcToken(authentication);
                setOidcUserToOidcUserHandler((OidcUser) authentication.getPrincipal(), ((OAuth2AuthenticationToken) authentication).getAuthorizedClientRegistrationId());
            } else if (authentication.getPrincipal() instanceof OAuth2User) {
                setOAuth2UserToOAuth2UserHandler((OAuth2User) authentication.getPrincipal(), ((OAuth2AuthenticationToken) authentication).getAuthorizedClientRegistrationId());
            }
        }

        this.delegate.onAuthenticationSuccess(request, response, authentication);
    }

    private boolean checkOidcToken(Authentication authentication) {
        OIDCTokenValidator oidcTokenValidator = new OIDCTokenValidator(clientRegistrationRepository,
                ((OidcUser) authentication.getPrincipal()).getIdToken().getTokenValue(),
                ((OAuth2AuthenticationToken) authentication).getAuthorizedClientRegistrationId());

        oidcTokenValidator.checkTokenClaims();
        oidcTokenValidator.checkTokenSignature();


        return true;
    }

    private void setOidcUserToOidcUserHandler(OidcUser oidcUser, String clientId) {
        // Empty defaults keep the log line readable when the provider leaves out the claim.
        String username = "";
        String issuer = "";
        if (oidcUser.getPreferredUsername() != null) {
            username = oidcUser.getPreferredUsername();
        }
        if (oidcUser.getIssuer() != null) {
            issuer = oidcUser.getIssuer().toString();
        }
        LOGGER.info("Login for {} at {} with Client {} was successful.", username, issuer, clientId);
        oidcUserHandler.accept(oidcUser);
    }

    private void setOAuth2UserToOAuth2UserHandler(OAuth2User oAuth2User, String clientId) {
        String username = "";
        String issuer = "";
        if (oAuth2User.getName() != null) {
            username = oAuth2User.getName();
        }
        // Never null: falls back to "not_found" when the attribute is absent.
        issuer = getOauth2Issuer(oAuth2User);
        LOGGER.info("Login for {} at {} with client {} was successful.", username, issuer, clientId);
        oauth2UserHandler.accept(oAuth2User);
    }

    /**
     * If the oauth2User object includes an issuer Information, the information will be saved.
     * If the oauth2User does not inherit issuer information, the variable will be set to 'not_found'
     *
     * @param oAuth2User OAuth2User that hold information about the OAuth2 login
     * @return String with the issuer (if existent) of the oauth2User
     */
    private String getOauth2Issuer(OAuth2User oAuth2User) {
        try {
            // With no "iss" attribute, "not_found" is returned so the log always has an issuer
            // value.
            if (oAuth2User.getAttribute("iss") == null) {
                return "not_found";
            } else {
                return oAuth2User.getAttribute("iss").toString();
            }
        } catch (NullPointerException ex) {
            LOGGER.debug("No issuer found in oAuth2User object");
        }
        return "not_found";
    }

    /**
     * Sets the handler for the {@link OAuth2User} in case of a successful
     * user authentication.
     *
     * @param oauth2UserHandler Handler called with the authenticated OAuth2 user.
     */
    public void setOAuth2UserHandler(Consumer<OAuth2User> oauth2UserHandler) {
        // Null is not rejected here; a null handler would fail with a NullPointerException at the
        // next login. The configurer only calls this with non-null handlers.
        this.oauth2UserHandler = oauth2UserHandler;
    }

    /**
     * Sets the handler for the {@link OidcUser} in case of a successful
     * user authentication.
     *
     * @param oidcUserHandler Handler called with the authenticated OIDC user.
     */
    public void setOidcUserHandler(Consumer<OidcUser> oidcUserHandler) {
        // Replaces the default that forwards OIDC users to the OAuth2 handler; after this, OIDC
        // logins no longer reach that handler.
        this.oidcUserHandler = oidcUserHandler;
    }

}
