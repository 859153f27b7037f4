/*
 * Runs one HTTP request per call: each method builds a new Jetty client from the httpClientConfig
 * settings, wraps it through clientFactory with the configured connect timeout, sends the request,
 * and closes the client via try-with-resources. Responses with a 2xx status become a
 * RestAuthResponse carrying the request headers; any other status or failure is rethrown as
 * HttpClientException with the method and URL prepended. When the config disables certificate
 * verification, the client is given a transport whose SSL context trusts every certificate.
 */
package de.brametor.mailarchive.bennoimport.core.auth;

import de.brametor.mailarchive.bennoimport.core.client.HttpClientFactory;
import de.brametor.mailarchive.bennoimport.core.config.yaml.httpclient.HttpClient;
import de.brametor.mailarchive.bennoimport.core.exceptions.HttpClientException;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.dynamic.HttpClientTransportDynamic;
import org.eclipse.jetty.io.ClientConnectionFactory;
import org.eclipse.jetty.io.ClientConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class RestCall {

    private static final Logger LOGGER = LogManager.getLogger(RestCall.class);

    private final HttpClientFactory clientFactory;
    private final HttpClient httpClientConfig;

    public RestCall(HttpClientFactory clientFactory, HttpClient httpClientConfig) {
        this.clientFactory = clientFactory;
        this.httpClientConfig = httpClientConfig;
    }

    public RestAuthResponse getRequest(Map<String, String> requestHeader, Map<String, String> queryParams, String targetUrl) throws HttpClientException {
        // Closing happens before the catch blocks run, so a failure while stopping the client is
        // wrapped below as well.
        try (HttpClientInterface client = clientFactory.createClient(createHttpClient(), httpClientConfig.getConnectTimeoutInMs())) {
            ContentResponse contentResponse = client.executeGetRequest(targetUrl, requestHeader, queryParams, ContentResponse.class);
            return handleResponse(contentResponse, requestHeader);
        } catch (HttpClientException ex) {
            // Also catches the status exception from handleResponse, giving for example "HTTP GET
            // request to <url> failed: Request failed with status: 404".
            throw new HttpClientException("HTTP GET request to " + targetUrl + " failed: " + ex.getMessage(), ex);
        } catch (Exception ex) {
            // Any other exception, including one from client creation, is wrapped too, so callers
            // only have to handle HttpClientException.
            throw new HttpClientException("Unexpected GET request error to "+targetUrl+" " + ex.getMessage(), ex);
        }
    }

    public RestAuthResponse postRequest(Map<String, String> requestHeader, Map<String, String> queryParams, String targetUrl) throws HttpClientException {
        try (HttpClientInterface client = clientFactory.createClient(createHttpClient(), httpClientConfig.getConnectTimeoutInMs())) {
            ContentResponse contentResponse = client.executePostRequest(targetUrl, requestHeader, queryParams, ContentResponse.class);
            return handleResponse(contentResponse, requestHeader);
        } catch (HttpClientException ex) {
            // Same wrapping as in getRequest, differing only in the method named in the message.
            throw new HttpClientException("HTTP POST request to " + targetUrl + " failed: " + ex.getMessage(), ex);
        } catch (Exception ex) {
            throw new HttpClientException("Unexpected POST request error to " + targetUrl + ": " + ex.getMessage(), ex);
        }
    }

    public RestAuthResponse putRequest(Map<String, String> requestHeader, String targetUrl, byte[] mailBytes) throws HttpClientException {
        try (HttpClientInterface client = clientFactory.createClient(createHttpClient(), httpClientConfig.getConnectTimeoutInMs())) {
            ContentResponse contentResponse = client.executePutRequest(targetUrl, requestHeader, mailBytes, ContentResponse.class);
            return handleResponse(contentResponse, requestHeader);
        } catch (HttpClientException ex) {
            // Same wrapping as in getRequest, differing only in the method named in the message.
            throw new HttpClientException("HTTP PUT request to " + targetUrl + " failed : " + ex.getMessage(), ex);
        } catch (Exception ex) {
            throw new HttpClientException("Unexpected PUT request error to " + targetUrl + " : " + ex.getMessage(), ex);
        }
    }

    private org.eclipse.jetty.client.HttpClient createHttpClient() {
        // A new client is built for every request, so no connections or TLS sessions are reused
        // between calls.
        if (httpClientConfig.isVerifyCertificate()) {
            LOGGER.debug("Creating HttpClient for request with certificate verification");
            return new org.eclipse.jetty.client.HttpClient();
        } else {
            LOGGER.debug("Creating HttpClient for request without certificate verification");
            return new org.eclipse.jetty.client.HttpClient(getHttpClientTransportDynamic());
        }
    }

    /**
     * Only reached when isVerifyCertificate is false; setTrustAll makes the client accept any
     * server certificate.
     */
    private HttpClientTransportDynamic getHttpClientTransportDynamic() {
        SslContextFactory.Client sslContextFactory = new SslContextFactory.Client();
        sslContextFactory.setTrustAll(true);

        ClientConnector clientConnector = new ClientConnector();
        clientConnector.setSslContextFactory(sslContextFactory);
        // An empty protocol list lets Jetty's dynamic transport fall back to its default HTTP/1.1
        // connection factory.
        return new HttpClientTransportDynamic(clientConnector, new ClientConnectionFactory.Info[0]);
    }

    private RestAuthResponse handleResponse(ContentResponse contentResponse, Map<String, String> headers) {
        int status = contentResponse.getStatus();
        // Accepts 200 to 299 only: a 204 passes, while a 404 or 500 throws "Request failed with
        // status: 404" (or 500).
        if (status >= 200 && status < 300) {
            return new RestAuthResponse(headers, contentResponse);
        } else {
            throw new HttpClientException("Request failed with status: " + status);
        }
    }
}
