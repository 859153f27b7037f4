/*
 * Contract for picking a handler that fits an Authorization header's scheme.
 */
package de.brametor.mailarchive.bennoimport.rest.handler;

public interface IAuthorizationHeaderFactory {
    IAuthorizationHeaderHandler createHandler(String authorizationHeader);
}
