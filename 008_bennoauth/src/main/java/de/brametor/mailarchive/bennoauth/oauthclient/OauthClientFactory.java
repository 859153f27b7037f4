package de.brametor.mailarchive.bennoauth.oauthclient;

import de.brametor.mailarchive.bennoauth.oauthclient.azure.AzureClient;
import de.brametor.mailarchive.bennoauth.oauthclient.azure.AzureData;
import de.brametor.mailarchive.bennoauth.oauthclient.generic.GenericClient;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.oauth2.core.user.OAuth2User;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * The Class OauthClientFactory.
 */
@Component
public class OauthClientFactory {

    AzureData azureData;
    /**
     * The issuer claim decides the client type. Any issuer whose text contains "microsoft" selects
     * AzureClient, and every other issuer selects GenericClient.
     */
    private static final String ISSUER_IDENTIFIER = "iss";
    private static final String AZURE_IDENTIFIER = "microsoft";

    /**
     * Instantiates a new OAuth client factory.
     *
     * @param azureData the azure data
     */
    @Autowired
    public OauthClientFactory(AzureData azureData) {
        this.azureData = azureData;
    }

    /**
     * Returns the initialized Oauth client for the given Oauth user.
     *
     * @param oAuth2User the OAuth 2 user
     * @return the OAuth client
     */
    public OAuthClient getOauthClient(OAuth2User oAuth2User) {
        Assert.notNull(oAuth2User, "OAuth2User cannot be null");
        // The null check runs first, so requireNonNull cannot throw. The match is a case-sensitive
        // substring test on the issuer's string form.
        if (oAuth2User.getAttribute(ISSUER_IDENTIFIER) != null
                && Objects.requireNonNull(oAuth2User.getAttribute(ISSUER_IDENTIFIER)).toString()
                .contains(AZURE_IDENTIFIER)) {
            return getAzureClient(oAuth2User);
        } else {
            // Users from a non-Azure issuer, or with no issuer claim, get a client that does not
            // use azureData.
            return new GenericClient(oAuth2User);
        }
    }

    /**
     * Returns the initialized Oauth client for the given Oauth user and the given
     * access token.
     *
     * @param oAuth2User the OAuth 2 user
     * @param accessToken the access token
     * @return the OAuth client
     */
    public OAuthClient getOauthClient(OAuth2User oAuth2User, String accessToken) {
        // add other clients if necessary
        Assert.notNull(oAuth2User, "OAuth2User cannot be null");
        // Both arguments are required even for non-Azure issuers, though GenericClient receives
        // only the user.
        Assert.notNull(accessToken, "accessToken cannot be null");
        if (oAuth2User.getAttribute(ISSUER_IDENTIFIER) != null
                && Objects.requireNonNull(oAuth2User.getAttribute(ISSUER_IDENTIFIER)).toString()
                .contains(AZURE_IDENTIFIER)) {
            return getAzureClient(oAuth2User, accessToken);
        } else {
            return new GenericClient(oAuth2User);
        }
    }

    private OAuthClient getAzureClient(OAuth2User oAuth2User) {
        return new AzureClient(this.azureData, oAuth2User);
    }

    /**
     * With a token, AzureClient queries Graph as the signed-in user instead of using client
     * credentials.
     */
    private OAuthClient getAzureClient(OAuth2User oAuth2User, String accessToken) {
        return new AzureClient(this.azureData, oAuth2User, accessToken);
    }

}
