/*
 * Contract for exchanging an Authorization header and import id for an authorization-service
 * reply; both shown implementations post to authorizationUrl with requestHeaders and pair the
 * reply with the import id.
 */
package de.brametor.mailarchive.bennoimport.rest.handler;

import de.brametor.mailarchive.bennoimport.core.exceptions.HttpClientException;
import de.brametor.mailarchive.bennoimport.rest.records.AuthenticationResult;

import java.io.FileNotFoundException;
import java.util.Map;

public interface IAuthorizationHeaderHandler {
    AuthenticationResult handleAuthorizationHeader(String authorizationHeader, String importId, Map<String,
            String> requestHeaders, String authorizationUrl) throws FileNotFoundException, HttpClientException;
}
