/*
 * Guards the inbox endpoint by checking the Authorization header against a remote storage service,
 * then leaves the outcome on the request for later processing. Basic auth uses the username as the
 * import id and asks the storage endpoint to verify the header. A bearer token is first validated
 * locally against the JWT shared secret. The import id then comes from the path, and the check
 * goes to the storage endpoint's "/nopass" variant. On success, processAuthorization stores the
 * base URI, the parsed storage response, the original Authorization header and the import id as
 * request attributes before continuing the chain. Failures map to 401 or 500 as in doFilter.
 */
package de.brametor.mailarchive.bennoimport.rest.filter;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.brametor.mailarchive.bennoimport.core.config.yaml.Jwt;
import de.brametor.mailarchive.bennoimport.core.config.yaml.storageurl.StorageUrl;
import de.brametor.mailarchive.bennoimport.core.exceptions.HttpClientException;
import de.brametor.mailarchive.bennoimport.core.models.authorization.AuthorizationResponse;
import de.brametor.mailarchive.bennoimport.core.utils.BennoHeaderUtils;
import de.brametor.mailarchive.bennoimport.core.utils.BennoImportUtils;
import de.brametor.mailarchive.bennoimport.core.utils.Headers;
import de.brametor.mailarchive.bennoimport.core.utils.JwtUtil;
import de.brametor.mailarchive.bennoimport.rest.config.yaml.rest.RestServer;
import de.brametor.mailarchive.bennoimport.rest.handler.BasicAuthHandler;
import de.brametor.mailarchive.bennoimport.rest.handler.BearerTokenHandler;
import de.brametor.mailarchive.bennoimport.rest.handler.IAuthorizationHeaderFactory;
import de.brametor.mailarchive.bennoimport.rest.handler.IAuthorizationHeaderHandler;
import de.brametor.mailarchive.bennoimport.rest.records.AuthenticationResult;
import de.brametor.mailarchive.bennoimport.rest.utils.ErrorHandlingUtils;
import de.brametor.mailarchive.bennoimport.rest.utils.RequestAttributes;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;

import javax.security.auth.login.LoginException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InboxAuthorizationRequestFilter implements Filter {
    private static final Logger LOGGER = LogManager.getLogger(InboxAuthorizationRequestFilter.class);

    public final Jwt jwtConfig;
    /**
     * Gives the storage service endpoint and the token this filter presents to it.
     */
    public final StorageUrl storageUrl;
    private final IAuthorizationHeaderFactory authorizationHeaderFactory;
    private final RestServer restServerConfig;

    public InboxAuthorizationRequestFilter(IAuthorizationHeaderFactory authorizationHeaderFactory, Jwt jwtConfig, StorageUrl storageUrl, RestServer restServerConfig) {
        this.authorizationHeaderFactory=authorizationHeaderFactory;
        this.jwtConfig = jwtConfig;
        this.storageUrl = storageUrl;
        this.restServerConfig = restServerConfig;
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        // Set up front so that error responses from the catch blocks are typed as JSON.
        response.setContentType("application/json; charset=UTF-8");
        LOGGER.debug("Entering InboxAuthorizationRequestFilter for request: {}", request.getRequestURI());

        try {
            processAuthorization(request, response, filterChain);
        } catch (LoginException ex) {
            ErrorHandlingUtils.handleError(ex.getMessage(), HttpServletResponse.SC_UNAUTHORIZED, response);
        } catch (HttpClientException | IllegalArgumentException  | NullPointerException | IOException ex) {
            ErrorHandlingUtils.handleError(ex.getMessage(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response);
        } finally {
            LOGGER.debug("Exiting InboxAuthorizationRequestFilter for request: {}", request.getRequestURI());
        }
    }

    private void processAuthorization(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws LoginException, HttpClientException, IOException, ServletException {
        String authorizationData = request.getHeader(Headers.AUTHORIZATION.getValue());
        if (authorizationData == null || authorizationData.isEmpty()) {
            LOGGER.error("No Authorization header was found");
            throw new LoginException("No Authorization header was found");
        }

        // This header carries the filter's own storage token, separate from the client's
        // Authorization header. The handler sends it with each storage call.
        Map<String, String> storageUrlHeader = BennoHeaderUtils.createBearerTokenHeader(storageUrl.getToken());

        String pathInfo = request.getPathInfo();
        // Authentication must succeed before any request attribute is set, so a rejected request
        // leaves none behind.
        AuthenticationResult authResult = authenticateRequest(authorizationData, storageUrlHeader, pathInfo);
        LOGGER.debug("Inbox authorization was successful");

        // The base URI is stored before setRequestAttributes so that method's final trace log can
        // show it.
        setHostnameAndPort(request);
        setRequestAttributes(request, authResult);

        filterChain.doFilter(request, response);
    }

    private AuthenticationResult authenticateRequest(String authorizationData, Map<String, String> storageUrlHeader, String pathInfo) throws HttpClientException, IllegalArgumentException, IOException, LoginException {
        IAuthorizationHeaderHandler authorizationHeaderHandler=authorizationHeaderFactory.createHandler(authorizationData);
        if(authorizationHeaderHandler instanceof BasicAuthHandler) {
            // Only the "username" entry is read as the import id. The handler still receives the
            // whole header, including the password.
            Map<String, String> credentials = BennoImportUtils.getCredentialsFromBasicAuth(authorizationData);
            String importId = credentials.get("username");
            // The handler's result supplies both the storage response and the import id that
            // setRequestAttributes stores.
            return authorizationHeaderHandler.handleAuthorizationHeader(authorizationData, importId, storageUrlHeader, storageUrl.getEndpoint());
        } else if (authorizationHeaderHandler instanceof BearerTokenHandler) {
            String token = BennoHeaderUtils.getTokenFromBearerAuth(authorizationData);
            // The token is checked locally first, so an invalid token is refused with 401 without
            // contacting storage.
            if(JwtUtil.validateJwtToken(token, jwtConfig.getSharedSecret())) {
                // The suffix is appended to the configured endpoint, so an endpoint ending in
                // "/check" becomes ".../check/nopass".
                String noPassUrl = storageUrl.getEndpoint() + "/nopass";
                // substring(1) drops the leading slash of the path info, turning "/abc123" into
                // the import id "abc123". A null path info throws NullPointerException, which
                // doFilter reports as 500.
                return authorizationHeaderHandler.handleAuthorizationHeader(authorizationData, pathInfo.substring(1), storageUrlHeader, noPassUrl);
            } else {
                LOGGER.error("Bearer token is not valid");
                throw new LoginException("Bearer token is not valid");
            }
        } else {
            // Any other scheme ends in IllegalArgumentException, which doFilter reports as 500.
            throw new IllegalArgumentException("No valid Authorization header found.");
        }
    }

    private void setHostnameAndPort(HttpServletRequest request) {
        // The value has no scheme: server name "localhost" and port 8080 give "localhost:8080".
        String baseUri = request.getServerName() + ":" + request.getServerPort();
        LOGGER.debug("Setting baseUri to: {}", baseUri);
        request.setAttribute(RequestAttributes.BASE_URI.getValue(), baseUri);
    }

    private void setRequestAttributes(HttpServletRequest request, AuthenticationResult authResult) throws JsonProcessingException {
        LOGGER.trace("Setting request attributes for further processing");

        // The storage response body is parsed into an AuthorizationResponse. A parse failure
        // throws JsonProcessingException, an IOException, which doFilter reports as 500.
        request.setAttribute(RequestAttributes.AUTHORIZATION.getValue(), authResult.response().getParsedContentResponse(AuthorizationResponse.class));
        LOGGER.trace("Authorization response: {}", request.getAttribute(RequestAttributes.AUTHORIZATION.getValue()));

        // This stores a one-entry immutable map holding the client's header. Map.of refuses null
        // values, but processAuthorization has already checked that the header is non-null.
        request.setAttribute(RequestAttributes.HEADERS.getValue(), Map.of(RequestAttributes.AUTHORIZATION.getValue(), request.getHeader(Headers.AUTHORIZATION.getValue())));
        LOGGER.trace("Headers: {}", request.getAttribute(RequestAttributes.HEADERS.getValue()));

        // The stored import id is the one the handler placed in the result, not necessarily the
        // raw username or path segment.
        request.setAttribute(RequestAttributes.IMPORTID.getValue(), authResult.importId());
        LOGGER.trace("ImportID: {}", request.getAttribute(RequestAttributes.IMPORTID.getValue()));

        LOGGER.trace("BaseUri: {}", request.getAttribute(RequestAttributes.BASE_URI.getValue()));
    }
}
