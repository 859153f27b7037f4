/*
 * Binds a storage endpoint and its token from configuration; Jackson rejects input missing either
 * property, and bean validation flags a null value.
 */
package de.brametor.mailarchive.bennoimport.core.config.yaml.storageurl;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

public class StorageUrl {

    @NotNull
    @JsonProperty(required = true)
    private String endpoint;

    @NotNull
    @JsonProperty(required = true)
    private String token;

    public String getEndpoint() {
        return endpoint;
    }

    /**
     * The parameter name differs from the field, but this sets the endpoint.
     */
    public void setEndpoint(String storageListUrl) {
        this.endpoint = storageListUrl;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }


}
