/*
 * Guards the upload endpoint by handing Basic authentication to a remote authorization URL read
 * from the shared configuration. doFilter checks for a Basic Authorization header, builds an HTTP
 * client for that URL, forwards the header in a GET, maps the remote status to a JSON error reply,
 * and parses a successful body as YAML into an AuthorizationResponse. On success it stores that
 * object and the raw header as the request attributes "response" and "authorization" and continues
 * the chain; each failure writes a JSON UploadResponse and stops. It also writes the request's
 * host and port into the shared configuration as the base URI.
 */
package de.brametor.mailarchive.importrest.filter;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.brametor.mailarchive.importrest.config.authorization.AuthorizationResponse;
import de.brametor.mailarchive.importrest.config.authorization.UploadResponse;
import de.brametor.mailarchive.importrest.config.yaml.ConfigurationHandler;
import de.brametor.mailarchive.importrest.utils.BennoRestImportUtils;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpContentResponse;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.server.Request;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

public class AuthorizationRequestFilter implements Filter
{

    /**
     * Shared by all requests to serialize the UploadResponse error bodies written below.
     */
    private final static ObjectMapper mapper = new ObjectMapper();
    private static final Logger LOGGER = LogManager.getLogger(AuthorizationRequestFilter.class);

    @Override
    public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse,
            final FilterChain filterChain) throws IOException, ServletException
    {
        final HttpServletRequest request = (HttpServletRequest) servletRequest;
        final HttpServletResponse response = (HttpServletResponse) servletResponse;
        // Set before any branch so every JSON error body below carries it; later handlers in the
        // chain inherit it unless they set their own.
        response.setContentType("application/json; charset=UTF-8");
        final String authHeader = request.getHeader("Authorization");
        // startsWith is case-sensitive and does not require a following space, so "basic ..." is
        // refused while "BasicXYZ" goes on to the remote check.
        if (authHeader == null || !authHeader.startsWith("Basic"))
        {
            LOGGER.error("No auth header was found");
            final UploadResponse uploadResponse = new UploadResponse("No auth header was found", 401);
            response.setStatus(uploadResponse.getStatus());
            response.getWriter().write(mapper.writeValueAsString(uploadResponse));
            return;
        }

        HttpClient client;
        try
        {
            // A new client is built for each request and stopped in the finally block below, so no
            // client outlives one authorization call; failure to build one gives a 500.
            client = BennoRestImportUtils.clientBuilder(ConfigurationHandler.getInstance().getConfig().getBenno()
                    .getImporter().getRest().getAuthorizationUrl());
        }
        catch (final Exception ex)
        {
            LOGGER.error("Error while creating client");
            final UploadResponse uploadResponse = new UploadResponse("Error while creating client", 500);
            response.setStatus(uploadResponse.getStatus());
            response.getWriter().write(mapper.writeValueAsString(uploadResponse));
            return;
        }
        // Stays empty unless the remote call returns a body; an empty body from a 200 reply is
        // caught by the check after parsing.
        String authResponse = "";
        final String authorizationUrl = ConfigurationHandler.getInstance().getConfig().getBenno().getImporter()
                .getRest().getAuthorizationUrl();
        // The user name is used only in log messages.
        final String authUser = BennoRestImportUtils.userFromAuthHeader(authHeader);
        try
        {
            // The caller's Authorization header is forwarded unchanged, so the remote service
            // alone decides whether the credentials are valid; send() blocks until the whole
            // response has arrived.
            final ContentResponse contentResponse = client.newRequest(authorizationUrl)
                    .method("GET").headers(headers -> headers.add("Authorization", authHeader)).send();

            final HttpContentResponse httpContentResponse = (HttpContentResponse) contentResponse;
            authResponse = httpContentResponse.getContentAsString();
            // Only 200 falls through to parsing; 401, 403 and 404 are returned to the client with
            // the same code, and any other status becomes 500, e.g. a remote 302 yields "Error
            // while connecting to <url>" with 500.
            if (httpContentResponse.getStatus() == 200)
            {
                LOGGER.debug("Login to {} as {} was successful", authorizationUrl, authUser);
            }
            else if (httpContentResponse.getStatus() == 401)
            {
                LOGGER.error("Authorization error {} as {}", authorizationUrl, authUser);
                final UploadResponse uploadResponse = new UploadResponse(
                        "Authorization error", 401);
                response.setStatus(uploadResponse.getStatus());
                response.getWriter().write(mapper.writeValueAsString(uploadResponse));
                return;
            }
            else if (httpContentResponse.getStatus() == 403)
            {
                LOGGER.error("Login to {} as {} was not successful: "
                        + httpContentResponse.getStatus() + " httpContentResponse.getStatusInfo()",
                        authorizationUrl, authUser);
                final UploadResponse uploadResponse = new UploadResponse(
                        "Login to " + authorizationUrl + " was not successful", 403);
                response.setStatus(uploadResponse.getStatus());
                response.getWriter().write(mapper.writeValueAsString(uploadResponse));
                return;
            }
            else if (httpContentResponse.getStatus() == 404)
            {
                LOGGER.error("REST endpoint not found {}", authorizationUrl);
                final UploadResponse uploadResponse = new UploadResponse("REST endpoint not found", 404);
                response.setStatus(uploadResponse.getStatus());
                response.getWriter().write(mapper.writeValueAsString(uploadResponse));
                return;
            }
            else
            {
                LOGGER.error("Error while connecting to {}: " + httpContentResponse.getStatus(),
                        authorizationUrl);
                final UploadResponse uploadResponse = new UploadResponse(
                        "Error while connecting to " + authorizationUrl, 500);
                response.setStatus(uploadResponse.getStatus());
                response.getWriter().write(mapper.writeValueAsString(uploadResponse));
                return;
            }
        }
        catch (final Exception ex)
        {
            // Transport failures such as timeouts or refused connections, and a failing cast
            // above, all end here as a 500 with the exception's message.
            LOGGER.error("Error while connecting to {}: 500 " + ex.getMessage(), authorizationUrl);
            final UploadResponse uploadResponse = new UploadResponse(ex.getMessage(), 500);
            response.setStatus(uploadResponse.getStatus());
            response.getWriter().write(mapper.writeValueAsString(uploadResponse));
            return;
        }
        finally
        {
            // Runs after every branch of the try, including the early returns, so the client is
            // stopped each time; a failure to stop is only logged and does not change the reply.
            try
            {
                client.stop();
            }
            catch (final Exception e)
            {
                LOGGER.warn("Error while stopping client");
            }
        }
        AuthorizationResponse authorizationResponse;
        try
        {
            // The body is read as YAML and mapped onto AuthorizationResponse's properties; a
            // syntax or mapping error becomes a 500, while an empty body loads as null without an
            // exception.
            final Yaml yaml = new Yaml(new Constructor(AuthorizationResponse.class));
            authorizationResponse = yaml.load(authResponse);
        }
        catch (final Exception ex)
        {
            LOGGER.error("Error while parsing response: " + ex.getMessage());
            final UploadResponse uploadResponse = new UploadResponse(
                    "Error while parsing response: " + ex.getMessage(), 500);
            response.setStatus(uploadResponse.getStatus());
            response.getWriter().write(mapper.writeValueAsString(uploadResponse));
            return;
        }
        // Writes into the singleton configuration, so other code sees the host of the latest
        // request to reach this point; it runs before the empty-body check, so even a request
        // refused there updates it.
        ConfigurationHandler.getInstance().getConfig().getBenno().getImporter().getRest()
                .setBaseUri(setBaseUri((Request) request));
        if (authResponse.equals(""))
        {
            LOGGER.error("Authorization Response object is null");
            final UploadResponse uploadResponse = new UploadResponse("Error while parsing response", 500);
            response.setStatus(uploadResponse.getStatus());
            response.getWriter().write(mapper.writeValueAsString(uploadResponse));
            return;
        }
        // These attribute names must match the ones InboxServlet.processMail reads.
        request.setAttribute("response", authorizationResponse);
        request.setAttribute("authorization", authHeader);
        filterChain.doFilter(servletRequest, servletResponse);
    }

    /**
     * Builds "host" or "host:port" with no scheme; the port is added only when positive, e.g. host
     * mail.local with port 8080 gives "mail.local:8080", while a port of 0 or below gives
     * "mail.local".
     */
    private String setBaseUri(final Request request)
    {
        final StringBuilder baseUri = new StringBuilder().append(request.getHttpURI().getHost());
        if (request.getHttpURI().getPort() > 0)
        {
            baseUri.append(":").append(request.getHttpURI().getPort());
        }
        return baseUri.toString();
    }

}
