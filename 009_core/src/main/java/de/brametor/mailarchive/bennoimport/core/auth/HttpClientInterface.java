/*
 * Defines a closeable HTTP client contract whose GET, POST and PUT calls return the response cast
 * to a requested type and report failures as HttpClientException.
 */
package de.brametor.mailarchive.bennoimport.core.auth;

import de.brametor.mailarchive.bennoimport.core.exceptions.HttpClientException;

import java.util.Map;

public interface HttpClientInterface extends AutoCloseable {

    /**
     * Must leave the client ready to send requests; RestHttpClient already calls it from its
     * constructor.
     */
    void start();

    <T> T executeGetRequest(String targetUrl, Map<String, String> requestHeader, Map<String, String> queryParams, Class<T> responseType) throws HttpClientException;

    <T> T executePostRequest(String targetUrl, Map<String, String> requestHeader, Map<String, String> queryParams, Class<T> responseType) throws HttpClientException;

    <T> T executePutRequest(String targetUrl, Map<String, String> requestHeader, byte[] mail, Class<T> responseType) throws HttpClientException;
}
