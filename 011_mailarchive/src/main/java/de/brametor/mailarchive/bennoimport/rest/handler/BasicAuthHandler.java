/*
 * Performs the Basic-auth form of the storage URL lookup. Query parameters are derived from the
 * whole Authorization header and posted to the authorization URL with the caller's request
 * headers. The service reply is then paired with the import id. Unlike the Bearer handler, the
 * header value itself feeds the parameters here.
 */
package de.brametor.mailarchive.bennoimport.rest.handler;

import de.brametor.mailarchive.bennoimport.core.auth.IRequestService;
import de.brametor.mailarchive.bennoimport.core.auth.RestAuthResponse;
import de.brametor.mailarchive.bennoimport.core.exceptions.HttpClientException;
import de.brametor.mailarchive.bennoimport.core.utils.BennoImportUtils;
import de.brametor.mailarchive.bennoimport.rest.records.AuthenticationResult;

import java.io.FileNotFoundException;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BasicAuthHandler implements IAuthorizationHeaderHandler {

    private static final Logger LOGGER = LogManager.getLogger(BasicAuthHandler.class);

    private final IRequestService requestService;

    public BasicAuthHandler(IRequestService requestService) {
        this.requestService = requestService;
    }

    @Override
    public AuthenticationResult handleAuthorizationHeader(String authorizationHeader, String importId, Map<String, String> requestHeaders, String authorizationUrl) throws FileNotFoundException, HttpClientException {
        // The full header value, scheme word included, is passed on unparsed.
        Map<String, String> queryParams = BennoImportUtils.createStorageUrlUserParamsWithPassword(authorizationHeader);
        LOGGER.debug("Get StorageUrls with Basic auth from Import-Rest API: {} with user: {}", authorizationUrl, importId);
        // A FileNotFoundException or HttpClientException from the request service propagates
        // unchanged, and no result is built in that case.
        RestAuthResponse response = requestService.postRequest(requestHeaders, queryParams, authorizationUrl);
        return new AuthenticationResult(response, importId);
    }
}
