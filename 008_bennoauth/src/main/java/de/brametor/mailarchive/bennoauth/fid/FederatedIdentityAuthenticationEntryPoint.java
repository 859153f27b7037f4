/*
 * Spring Security calls commence when an unauthenticated request needs a login. When the idp
 * parameter names a known client registration, the response redirects to the OAuth2 authorization
 * request path for that registration, where the client's redirect filter starts the external
 * login. Otherwise the login-page entry point built in the constructor handles the request.
 */
package de.brametor.mailarchive.bennoauth.fid;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.client.web.OAuth2AuthorizationRequestRedirectFilter;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.DefaultRedirectStrategy;
import org.springframework.security.web.RedirectStrategy;
import org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Sends an unauthenticated user to the external provider named by the request parameter
 * {@code idp} (a registration id), else to the login page.
 */
public final class FederatedIdentityAuthenticationEntryPoint implements AuthenticationEntryPoint {

    private static final String IDP_PARAMETER = "idp";
    private final AuthenticationEntryPoint delegate;
    private final ClientRegistrationRepository clientRegistrationRepository;
    private final RedirectStrategy redirectStrategy = new DefaultRedirectStrategy();
    /**
     * Defaults to the library's authorization request base path followed by a registrationId
     * placeholder.
     */
    private String authorizationRequestUri =
            OAuth2AuthorizationRequestRedirectFilter.DEFAULT_AUTHORIZATION_REQUEST_BASE_URI + "/{registrationId}";

    public FederatedIdentityAuthenticationEntryPoint(String loginPageUrl, ClientRegistrationRepository clientRegistrationRepository) {
        this.delegate = new LoginUrlAuthenticationEntryPoint(loginPageUrl);
        this.clientRegistrationRepository = clientRegistrationRepository;
    }

    @Override
    public void commence(HttpServletRequest request, HttpServletResponse response,
                         AuthenticationException authenticationException) throws IOException, ServletException {
        String idp = request.getParameter(IDP_PARAMETER);
        // A missing parameter and an unknown id both give null and fall through to the login page,
        // so a bad idp value leads to the login page rather than an error.
        ClientRegistration clientRegistration = idp == null ? null : clientRegistrationRepository.findByRegistrationId(idp);
        if (clientRegistration != null) {
            // With the default path, idp=partner gives /oauth2/authorization/partner; the default
            // redirect strategy prefixes the context path to this relative URI.
            String redirectUri = UriComponentsBuilder.fromPath(authorizationRequestUri)
                    .buildAndExpand(clientRegistration.getRegistrationId()).toUriString();
            redirectStrategy.sendRedirect(request, response, redirectUri);
            return;
        }
        delegate.commence(request, response, authenticationException);
    }

    /**
     * The value should keep one placeholder, since commence fills it by position with the
     * registration id.
     */
    public void setAuthorizationRequestUri(String authorizationRequestUri) {
        this.authorizationRequestUri = authorizationRequestUri;
    }
}
