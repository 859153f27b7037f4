/*
 * Wraps a Jetty HttpClient to send GET, POST and PUT requests and return the raw ContentResponse
 * cast to the caller's type. The constructor sets the connect timeout and starts the client, so a
 * new instance is ready at once; close stops it. All three public methods funnel into one
 * executeRequest, which decides by method how parameters or a body are attached, sends
 * synchronously, and turns any failure into HttpClientException.
 */
package de.brametor.mailarchive.bennoimport.core.auth;

import de.brametor.mailarchive.bennoimport.core.exceptions.HttpClientException;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.BytesRequestContent;
import org.eclipse.jetty.client.util.FormRequestContent;
import org.eclipse.jetty.util.Fields;

public class RestHttpClient implements HttpClientInterface, AutoCloseable {

    private static final Logger LOGGER = LogManager.getLogger(RestHttpClient.class);
    private final HttpClient httpClient;

    public RestHttpClient(HttpClient httpClient, long timeOut) {
        this.httpClient = httpClient;
        // The unit is milliseconds, matching the connect timeout RestCall passes in.
        this.httpClient.setConnectTimeout(timeOut);
        start();
    }

    @Override
    public void start() {
        // The isStarted check makes a second call harmless, e.g. when a caller starts the client
        // again after construction.
        if (!this.httpClient.isStarted()) {
            try {
                httpClient.start();
            } catch (Exception ex) {
                throw new HttpClientException("Could not start HttpClient", ex);
            }
        }
    }

    @Override
    public void close() {
        // Stopping only when started makes a repeated close a no-op.
        if (this.httpClient.isStarted()) {
            try {
                httpClient.stop();
            } catch (Exception e) {
                LOGGER.error("Could not stop HttpClient", e);
                // Logged and still thrown, so with RestCall's try-with-resources the message
                // becomes "HTTP GET request to <url> failed: Could not stop HttpClient".
                throw new HttpClientException("Could not stop HttpClient", e);
            }
        }
    }

    @Override
    public <T> T executeGetRequest(String targetUrl, Map<String, String> requestHeader, Map<String, String> queryParams, Class<T> responseType) throws HttpClientException {
        return executeRequest(targetUrl, HttpMethod.GET, requestHeader, queryParams, responseType);
    }

    @Override
    public <T> T executePostRequest(String targetUrl, Map<String, String> requestHeader, Map<String, String> queryParams, Class<T> responseType) throws HttpClientException {
        return executeRequest(targetUrl, HttpMethod.POST, requestHeader, queryParams, responseType);
    }

    @Override
    public <T> T executePutRequest(String targetUrl, Map<String, String> requestHeader, byte[] mailBytes, Class<T> responseType) throws HttpClientException {
        // Query parameters are passed as null, so a PUT carries only the byte body.
        return executeRequest(targetUrl, HttpMethod.PUT, requestHeader, null, mailBytes, responseType);
    }

    private <T> T executeRequest(String targetUrl, HttpMethod method, Map<String, String> requestHeader, Map<String, String> queryParams, Class<T> responseType) {
        return executeRequest(targetUrl, method, requestHeader, queryParams, null, responseType);
    }

    private <T> T executeRequest(String targetUrl, HttpMethod method, Map<String, String> requestHeader, Map<String, String> queryParams, byte[] requestBody, Class<T> responseType) {
        try {
            Request request = createRequest(targetUrl, method, requestHeader);
            // GET puts parameters in the URL query string and POST sends them as a form-encoded
            // body; any other method ignores them.
            if (queryParams != null && !queryParams.isEmpty()) {
                if (method == HttpMethod.GET) {
                    queryParams.forEach(request::param);
                } else if (method == HttpMethod.POST) {
                    Fields fields = new Fields();
                    queryParams.forEach(fields::put);
                    request.body(new FormRequestContent(fields));
                }
            }

            // The body is attached only for PUT; bytes given with any other method would be
            // dropped.
            if (requestBody != null && method == HttpMethod.PUT) {
                request.body(new BytesRequestContent(requestBody));
            }

            // Blocks until the response and its content are buffered in memory.
            ContentResponse response = request.send();
            // The cast succeeds only when responseType is ContentResponse or a supertype;
            // otherwise the ClassCastException is caught below and reported as a failed request.
            return responseType.cast(response);
        } catch (Exception e) {
            handleException(e, method);
            // Only there to satisfy the compiler, because handleException throws in every branch.
            return null;
        }
    }

    private Request createRequest(String targetUrl, HttpMethod method, Map<String, String> requestHeader) {
        Request request = this.httpClient.newRequest(targetUrl).method(method.toString());
        request.headers(httpFields -> requestHeader.forEach(httpFields::add));
        return request;
    }

    private void handleException(Exception ex, HttpMethod method) {
        // Re-sets the interrupt flag that was cleared when InterruptedException was thrown, so
        // code further up can still detect the interruption.
        if (ex instanceof InterruptedException) {
            Thread.currentThread().interrupt();
            LOGGER.error("Thread interrupted: {}", ex.getMessage());
            throw new HttpClientException("Thread interrupted: " + ex.getMessage());
        } else {
            LOGGER.error("Could not execute {} request: {}", method, ex.getMessage());
            // Only the original message is carried over; the exception itself is not attached as
            // the cause.
            throw new HttpClientException("Could not execute " + method + " request: " + ex.getMessage());
        }
    }

    public enum HttpMethod {
        GET, POST, PUT, DELETE;
    }
}
