/*
 * Performs the Bearer-token form of the storage URL lookup. Query parameters are built from the
 * import id alone, with no password, and posted to the authorization URL with the caller's request
 * headers. The reply is returned together with that same import id.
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

public class BearerTokenHandler implements IAuthorizationHeaderHandler {

    private static final Logger LOGGER = LogManager.getLogger(BearerTokenHandler.class);

    private final IRequestService requestService;

    public BearerTokenHandler(IRequestService requestService) {
        this.requestService = requestService;
    }

    @Override
    public AuthenticationResult handleAuthorizationHeader(String authorizationHeader, String importId, Map<String, String> requestHeaders, String authorizationUrl) throws FileNotFoundException, HttpClientException {
        // Only importId feeds the parameters; the Authorization header value is not parsed in this
        // method.
        Map<String, String> queryParams = BennoImportUtils.createStorageUrlUserParamsWithoutPassword(importId);
        LOGGER.debug("Get StorageUrls with Bearer token from Import-Rest API: {} with user: {}", authorizationUrl, importId);
        // Errors from the request service reach the caller as FileNotFoundException or
        // HttpClientException, and no result is built.
        RestAuthResponse response = requestService.postRequest(requestHeaders, queryParams, authorizationUrl);
        return new AuthenticationResult(response, importId);
    }
}
