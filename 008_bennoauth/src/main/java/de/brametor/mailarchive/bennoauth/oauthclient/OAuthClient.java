package de.brametor.mailarchive.bennoauth.oauthclient;

import de.brametor.mailarchive.bennoauth.authentication.BennoUserParameter;

import java.util.Map;

import org.springframework.security.oauth2.core.user.OAuth2User;

/**
 * The Interface OAuthClient.
 */
public interface OAuthClient {

    /**
     * Gets the user parameters.
     *
     * @param oAuth2User the OAuth 2 user
     * @return the user parameters
     */
    BennoUserParameter getUserParameters(OAuth2User oAuth2User);

    /**
     * Gets the additional user information.
     *
     * @param oAuth2User the OAuth 2 user
     * @return the additional user information
     */
    Map<String, Object> getAdditionalUserInformation(OAuth2User oAuth2User);

    /**
     * Gets the user email.
     *
     * @return the user email
     */
    String getUserEmail();

}
