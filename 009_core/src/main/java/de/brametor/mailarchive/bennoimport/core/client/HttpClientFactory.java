package de.brametor.mailarchive.bennoimport.core.client;

import de.brametor.mailarchive.bennoimport.core.auth.HttpClientInterface;

import org.eclipse.jetty.client.HttpClient;

/**
 * Interface for creating HTTP clients.
 * This allows for flexibility in implementing different types of HTTP clients.
 */
public interface HttpClientFactory {

    /**
     * Creates an instance of {@link HttpClientInterface}.
     *
     * @param httpClient The HttpClient instance.
     * @param timeOut The timeout for connections in milliseconds.
     * @return An instance of HttpClientInterface.
     */
    HttpClientInterface createClient(HttpClient httpClient, long timeOut);
}
