/*
 * Holds one REST endpoint's settings as bound from the YAML config: a required inbox URL plus
 * optional HTTP client and JWT sections.
 */
package de.brametor.mailarchive.bennoimport.smtp.config.restendpoint;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.brametor.mailarchive.bennoimport.core.config.yaml.Jwt;
import de.brametor.mailarchive.bennoimport.core.config.yaml.httpclient.HttpClient;

import jakarta.validation.constraints.NotNull;

/**
 * This class is used to store all configurations concerning a rest endpoint,
 * like the JWT and HttpClient configuration.
 */
public class RestEndpoint {

    public HttpClient getHttpClient() {
        return httpClient;
    }

    public void setHttpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    private HttpClient httpClient;

    public Jwt getJwt() {
        return jwt;
    }

    public void setJwt(Jwt jwt) {
        this.jwt = jwt;
    }

    /**
     * Stays null when the config has no jwt section. JwtAuthHandler uses a non-null value as its
     * signal to issue a JWT.
     */
    private Jwt jwt;

    /**
     * Unlike httpClient and jwt, the URL must be present, and bean validation rejects a null
     * value.
     */
    @NotNull
    @JsonProperty(required = true)
    private String inboxUrl;

    public String getInboxUrl() {
        return inboxUrl;
    }

    public void setInboxUrl(String url) {
        this.inboxUrl = url;
    }
}
