/*
 * Chooses an authentication handler from the scheme found in an Authorization header value. The
 * check is a case-insensitive substring match, tried for bearer before basic, and each call builds
 * a fresh handler that shares the one injected request service.
 */
package de.brametor.mailarchive.bennoimport.rest.handler;

import de.brametor.mailarchive.bennoimport.core.auth.IRequestService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AuthorizationHeaderFactory implements IAuthorizationHeaderFactory {
    private static final Logger LOGGER = LogManager.getLogger(AuthorizationHeaderFactory.class);
    private final IRequestService requestService;

    public AuthorizationHeaderFactory(IRequestService requestService) {
        this.requestService = requestService;
    }

    @Override
    public IAuthorizationHeaderHandler createHandler(String authorizationHeader) {
        // A null or empty header yields null rather than an exception, so callers must check the
        // result before using it.
        if (authorizationHeader == null || authorizationHeader.isEmpty()){
            LOGGER.error("Authorization header is empty");
            return null;
        }

        // The match is a substring test, not a prefix test: both "Bearer abc" and "xbasic bearer"
        // pick the Bearer handler, because it is tried first.
        if (authorizationHeader.toLowerCase().contains("bearer")) {
            LOGGER.debug("Bearer token authorization");
            return new BearerTokenHandler(requestService);
        } else if (authorizationHeader.toLowerCase().contains("basic")) {
            LOGGER.debug("Basic auth authorization");
            return new BasicAuthHandler(requestService);
        } else {
            // The header value may carry credentials, so it is not written to the log
            LOGGER.error("Unknown or not supported authorization type");
            throw new IllegalArgumentException("Unknown or not supported authorization type: " + authorizationHeader);
        }
    }

}
