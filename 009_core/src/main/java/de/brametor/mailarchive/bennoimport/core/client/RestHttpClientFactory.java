package de.brametor.mailarchive.bennoimport.core.client;

import de.brametor.mailarchive.bennoimport.core.auth.HttpClientInterface;
import de.brametor.mailarchive.bennoimport.core.auth.RestHttpClient;

import org.eclipse.jetty.client.HttpClient;

/**
 * Implementation of {@link HttpClientFactory} for creating {@link RestHttpClient} instances.
 */
public class RestHttpClientFactory implements HttpClientFactory {

    /**
     * Creates a {@link RestHttpClient} instance.
     *
     * @param httpClient The HttpClient instance.
     * @param timeOut The timeout for connections in milliseconds.
     * @return An instance of RestHttpClient implementing HttpClientInterface.
     */
    @Override
    public HttpClientInterface createClient(HttpClient httpClient, long timeOut) {
        // Every call builds a new RestHttpClient around the given Jetty HttpClient; the timeout is
        // handed through unchanged, in milliseconds.
        return new RestHttpClient(httpClient, timeOut);
    }
}
