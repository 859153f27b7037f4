/*
 * Guards the archive endpoint: a request reaches the rest of the filter chain only if its
 * Authorization header holds either a JWT bearer token that validates against the configured
 * shared secret, or basic-auth credentials equal to the configured username and password. doFilter
 * delegates to processAuthorization, which rejects a missing header and then calls
 * authenticateRequest. Every rejection is thrown as an exception that doFilter maps to a status:
 * LoginException becomes 401, and the other caught types become 500. In both cases the chain is
 * skipped.
 */
package de.brametor.mailarchive.bennoimport.rest.filter;

import de.brametor.mailarchive.bennoimport.core.config.yaml.Jwt;
import de.brametor.mailarchive.bennoimport.core.exceptions.HttpClientException;
import de.brametor.mailarchive.bennoimport.core.utils.BennoHeaderUtils;
import de.brametor.mailarchive.bennoimport.core.utils.Headers;
import de.brametor.mailarchive.bennoimport.core.utils.JwtUtil;
import de.brametor.mailarchive.bennoimport.rest.config.yaml.endpoints.ArchiveEndpoint;
import de.brametor.mailarchive.bennoimport.rest.handler.BasicAuthHandler;
import de.brametor.mailarchive.bennoimport.rest.handler.BearerTokenHandler;
import de.brametor.mailarchive.bennoimport.rest.handler.IAuthorizationHeaderFactory;
import de.brametor.mailarchive.bennoimport.rest.handler.IAuthorizationHeaderHandler;
import de.brametor.mailarchive.bennoimport.rest.records.BasicAuthRecord;
import de.brametor.mailarchive.bennoimport.rest.utils.BasicAuthUtils;
import de.brametor.mailarchive.bennoimport.rest.utils.ErrorHandlingUtils;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.security.auth.login.LoginException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ArchiveAuthorizationRequestFilter implements Filter {
    private static final Logger LOGGER = LogManager.getLogger(ArchiveAuthorizationRequestFilter.class);

    /**
     * Supplies the shared secret used to validate bearer tokens.
     */
    public final Jwt jwtConfig;
    private final IAuthorizationHeaderFactory authorizationHeaderFactory;
    /**
     * Holds the basic-auth username and password that incoming credentials must match.
     */
    private final ArchiveEndpoint archiveEndpointConfig;


    public ArchiveAuthorizationRequestFilter(IAuthorizationHeaderFactory authorizationHeaderFactory, Jwt jwtConfig, ArchiveEndpoint archiveEndpointConfig) {
        this.authorizationHeaderFactory=authorizationHeaderFactory;
        this.jwtConfig = jwtConfig;
        this.archiveEndpointConfig = archiveEndpointConfig;
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        // The content type is set before anything else, so an error response written in the catch
        // blocks is already typed as JSON.
        response.setContentType("application/json; charset=UTF-8");
        LOGGER.debug("Entering ArchiveAuthorizationRequestFilter for request: {}", request.getRequestURI());
        
        try {
            processAuthorization(request, response, filterChain);
        } catch (LoginException ex) {
            // Missing headers, invalid tokens and wrong credentials all arrive here as
            // LoginException and produce 401.
            ErrorHandlingUtils.handleError(ex.getMessage(), HttpServletResponse.SC_UNAUTHORIZED, response);
        } catch (HttpClientException | IllegalArgumentException  | NullPointerException | IOException ex) {
            ErrorHandlingUtils.handleError(ex.getMessage(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response);
        } finally {
            LOGGER.debug("Exiting ArchiveAuthorizationRequestFilter for request: {}", request.getRequestURI());
        }
    }

    private void processAuthorization(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws LoginException, HttpClientException, IOException, ServletException {
        String authorizationData = request.getHeader(Headers.AUTHORIZATION.getValue());
        // Null and empty headers are both rejected here, before the factory ever sees them.
        if (authorizationData == null || authorizationData.isEmpty()) {
            LOGGER.error("No Authorization header was found");
            throw new LoginException("No Authorization header was found");
        }

        authenticateRequest(authorizationData);
        LOGGER.debug("Archive authorization was successful");
        
        // This line is reached only when authenticateRequest returns normally.
        filterChain.doFilter(request, response);
    }

    private void authenticateRequest(String authorizationData) throws LoginException, HttpClientException, IllegalArgumentException {
        // The handler is used only to pick the scheme by its type. Validation happens in this
        // method, not in the handler.
        IAuthorizationHeaderHandler authorizationHeaderHandler=authorizationHeaderFactory.createHandler(authorizationData);
        if(authorizationHeaderHandler instanceof BearerTokenHandler) {
            String token = BennoHeaderUtils.getTokenFromBearerAuth(authorizationData);
            if(!JwtUtil.validateJwtToken(token, jwtConfig.getSharedSecret())) {
                LOGGER.error("Bearer token is not valid");
                throw new LoginException("Bearer token is not valid");
            }
        } else if (authorizationHeaderHandler instanceof BasicAuthHandler) {
            BasicAuthRecord basicAuthRecord = BasicAuthUtils.extractCredentials(authorizationData);
    
            // Both values must match exactly, since String.equals is case-sensitive. If the
            // configured basic-auth block or its values are null, the resulting
            // NullPointerException is reported as 500.
            if (!archiveEndpointConfig.getBasicAuth().getUsername().equals(basicAuthRecord.username()) || 
                !archiveEndpointConfig.getBasicAuth().getPassword().equals(basicAuthRecord.password())) {
                LOGGER.error("Username or Password is not correct");
                throw new LoginException("Username or Password is not correct");
            }
        } else {
            // Any other scheme ends in IllegalArgumentException, which doFilter reports as 500
            // rather than 401.
            throw new IllegalArgumentException("No valid Authorization header found.");
        }
    }
}
