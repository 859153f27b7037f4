/*
 * Immutable pairing of an authorization service reply with its import id.
 */
package de.brametor.mailarchive.bennoimport.rest.records;

import de.brametor.mailarchive.bennoimport.core.auth.RestAuthResponse;

public record AuthenticationResult(RestAuthResponse response, String importId) {
}
