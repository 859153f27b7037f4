/*
 * Holds Azure sign-in settings injected from Spring properties, copied by AzureClient when it is
 * constructed.
 */
package de.brametor.mailarchive.bennoauth.oauthclient.azure;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The Class AzureData.
 */
@Component
public class AzureData {

    /**
     * The #{null} default makes a missing property yield null instead of failing startup.
     */
    @Value("${spring.security.oauth2.client.registration.azure-idp.client-id:#{null}}")
    private String clientId;

    @Value("${spring.security.oauth2.client.registration.azure-idp.client-secret:#{null}}")
    private String clientSecret;

    @Value("${spring.security.oauth2.client.registration.azure-idp.select-params:#{null}}")
    private String selectParams;

    /**
     * Has no default, so startup fails if this property is unset; AzureClient uses it only when
     * select-params is null.
     */
    @Value("${azure.standard-select-params}")
    private String standardSelectParams;

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getSelectParams() {
        return selectParams;
    }

    public String getStandardSelectParams() {
        return standardSelectParams;
    }

}
