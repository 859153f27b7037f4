/*
 * Abstracts sending GET, POST and PUT calls that each yield a RestAuthResponse pairing the sent
 * headers with the Jetty response.
 */
package de.brametor.mailarchive.bennoimport.core.auth;

import java.io.FileNotFoundException;
import java.util.Map;

import javax.security.auth.login.LoginException;

public interface IRequestService {

    RestAuthResponse postRequest(Map<String, String> headers, Map<String, String> queryParams, String url) throws FileNotFoundException;

    RestAuthResponse getRequest(Map<String, String> headers, Map<String, String> queryParams, String url) throws LoginException;

    /**
     * Unlike the other two methods, takes the URL before the payload and the payload as raw bytes.
     */
    RestAuthResponse putRequest(Map<String, String> httpheaderParam, String url, byte[] content) throws FileNotFoundException;
}
