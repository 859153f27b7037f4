/*
 * Forwards each call unchanged to a RestCall, which creates, uses and closes a fresh HTTP client
 * for every request, so this class holds no connection state itself.
 */
package de.brametor.mailarchive.bennoimport.core.auth;

import de.brametor.mailarchive.bennoimport.core.exceptions.HttpClientException;

import java.util.Map;

public class RequestService implements IRequestService {

    private final RestCall restCall;

    public RequestService(RestCall restCall) {
        this.restCall = restCall;
    }

    /**
     * Declaring HttpClientException here while the interface declares LoginException compiles only
     * because HttpClientException is unchecked; it is what actually propagates on failure.
     */
    @Override
    public RestAuthResponse getRequest(Map<String, String> requestHeader, Map<String, String> queryParams, String targetUrl) throws HttpClientException {
        return restCall.getRequest(requestHeader, queryParams, targetUrl);
    }

    @Override
    public RestAuthResponse postRequest(Map<String, String> requestHeader, Map<String, String> postParams, String targetUrl) throws HttpClientException {
        return restCall.postRequest(requestHeader, postParams, targetUrl);
    }

    /**
     * Note the argument order differs from the other methods: URL first, then the mail bytes.
     */
    @Override
    public RestAuthResponse putRequest(Map<String, String> requestHeader, String targetUrl, byte[] mailBytes) throws HttpClientException {
        return restCall.putRequest(requestHeader, targetUrl, mailBytes);
    }
}
