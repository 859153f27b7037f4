/*
 * Holds one OAuth2 client definition read from configuration and turns it into a Spring
 * Authorization Server RegisteredClient. Instances come only from ClientBuilder, which checks the
 * required fields, sets a random id and default token lifetimes, and fixes whether the client uses
 * PKCE or a secret. getRegisteredClient turns the string arrays into sets, builds token settings
 * from the two durations, and picks the client authentication method from the pkce flag. The id
 * and the secret can be replaced afterwards through their setters, and those changes take effect
 * on the next getRegisteredClient call.
 */
package de.brametor.mailarchive.bennoauth.client;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.brametor.mailarchive.bennoauth.client.utils.ClientDeserializer;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.validation.constraints.NotNull;

import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.ClientAuthenticationMethod;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;
import org.springframework.security.oauth2.server.authorization.settings.ClientSettings;
import org.springframework.security.oauth2.server.authorization.settings.TokenSettings;
import org.springframework.util.Assert;

/**
 * This class represents a client in benno.
 */
@JsonDeserialize(using = ClientDeserializer.class)
public class Client {

    /**
     * Passed to RegisteredClient.withId; it is a random UUID unless replaced, and it is part of
     * equals, so two clients built separately from the same values are unequal.
     */
    private String id;
    private String clientId;

    /**
     * Empty for PKCE clients; it reaches the registered client only when pkce is false.
     */
    private String clientSecret;
    /**
     * Scopes and grant types are kept as arrays and converted to sets only when the registered
     * client is built.
     */
    private String[] scopes;
    private String[] grantTypes;
    /**
     * Chooses between a public client with a required proof key and a confidential client using
     * basic secret authentication.
     */
    private boolean pkce;
    @NotNull
    private Set<String> redirectUris;
    private Duration jwtAccessTokenDuration;
    private Duration jwtRefreshTokenDuration;
    private boolean reuseRefreshTokens;

    /**
     * Fields are assigned directly, so the arrays and the redirect set are the same objects the
     * builder received.
     */
    private Client (ClientBuilder clientBuilder) {
        this.id = clientBuilder.id;
        this.clientId = clientBuilder.clientId;
        this.clientSecret = clientBuilder.clientSecret;
        this.scopes = clientBuilder.scopes;
        this.grantTypes = clientBuilder.grantTypes;
        this.pkce = clientBuilder.pkce;
        this.redirectUris = clientBuilder.redirectUris;
        this.jwtAccessTokenDuration = clientBuilder.jwtAccessTokenDuration;
        this.jwtRefreshTokenDuration = clientBuilder.jwtRefreshTokenDuration;
        this.reuseRefreshTokens = clientBuilder.reuseRefreshTokens;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String[] getScopes() {
        return scopes;
    }

    public String[] getGrantTypes() {
        return grantTypes;
    }

    public Set<String> getRedirectUris() {
        return redirectUris;
    }

    public Duration getJwtAccessTokenDuration() {
        return jwtAccessTokenDuration;
    }

    public Duration getJwtRefreshTokenDuration() {
        return jwtRefreshTokenDuration;
    }

    public boolean reuseRefreshToken() {
        return reuseRefreshTokens;
    }

    /**
     * Replaces the builder's random UUID; getRegisteredClient reads the id at call time, so this
     * must happen before it.
     */
    public void setIdToExistingClient(String id) {
        this.id = id;
    }

    /**
     * This Method build a RegisteredClient provided by spring security
     *
     * @return registered client from benno
     */
    public RegisteredClient getRegisteredClient() {
        // Set.of rejects duplicates with IllegalArgumentException, so a scope listed twice, for
        // example "read,read", makes this call fail.
        Set<String> clientScopes = Set.of(scopes);
        Set<AuthorizationGrantType> clientGrantTypes = createAuthorizationGrantTypeSet();
        TokenSettings tokenSettings = createTokenSettings();
        return buildClient(clientScopes, clientGrantTypes, tokenSettings);
    }

    private RegisteredClient buildClient(Set<String> clientScopes, Set<AuthorizationGrantType> clientGrantTypes,
            TokenSettings tokenSettings) {
        // Settings shared by both client kinds come first; the branch below adds the
        // authentication method and client settings.
        RegisteredClient.Builder registeredClient = RegisteredClient.withId(id)
                .clientId(clientId)
                .authorizationGrantTypes(authorizationGrantTypes -> authorizationGrantTypes.addAll(clientGrantTypes))
                .redirectUris(uris -> uris.addAll(redirectUris))
                .scopes(registeredClientScope -> registeredClientScope.addAll(clientScopes))
                .tokenSettings(tokenSettings);
        // Confidential client: the secret is checked with HTTP Basic authentication and the user
        // must grant consent.
        if (!pkce) {
            return registeredClient.clientSecret(clientSecret)
                .clientAuthenticationMethod(ClientAuthenticationMethod.CLIENT_SECRET_BASIC)
                .clientSettings(ClientSettings.builder()
                    .requireAuthorizationConsent(true)
                    .build())
                .build();
        }
        // Public client: no client authentication, so a proof key is required in addition to
        // consent.
        return registeredClient.clientAuthenticationMethod(ClientAuthenticationMethod.NONE)
            .clientSettings(ClientSettings.builder()
                .requireAuthorizationConsent(true)
                .requireProofKey(true)
                .build())
            .build();
    }

    private TokenSettings createTokenSettings() {
        // With the builder defaults an access token lives 1800 s (30 minutes) and a refresh token
        // 2,592,000 s (30 days).
        return TokenSettings.builder()
                .accessTokenTimeToLive(jwtAccessTokenDuration)
                .refreshTokenTimeToLive(jwtRefreshTokenDuration)
                .reuseRefreshTokens(reuseRefreshTokens)
                .build();
    }

    private Set<AuthorizationGrantType> createAuthorizationGrantTypeSet() {
        Set<AuthorizationGrantType> clientGrantTypes = new HashSet<>();
        // Each string is wrapped as given, so "authorization_code" equals the standard
        // authorization code grant by value; the HashSet drops duplicates.
        for (String grantType : grantTypes) {
            clientGrantTypes.add(new AuthorizationGrantType(grantType));
        }
        return clientGrantTypes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Client client = (Client) o;

        // Arrays are compared by content; id, clientId, redirectUris and both durations are
        // dereferenced directly, which relies on the builder having set them.
        return pkce == client.pkce && id.equals(client.id) && clientId.equals(client.clientId)
                && Objects.equals(clientSecret, client.clientSecret) && Arrays.equals(scopes, client.scopes)
                && Arrays.equals(grantTypes, client.grantTypes) && redirectUris.equals(client.redirectUris)
                && jwtAccessTokenDuration.equals(
                client.jwtAccessTokenDuration) && jwtRefreshTokenDuration.equals(client.jwtRefreshTokenDuration);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, with the arrays hashed by content and folded in
        // with the factor 31.
        int result = Objects.hash(id, clientId, clientSecret, pkce, redirectUris, jwtAccessTokenDuration,
                jwtRefreshTokenDuration);
        result = 31 * result + Arrays.hashCode(scopes);
        result = 31 * result + Arrays.hashCode(grantTypes);
        return result;
    }

    @Override
    public String toString() {
        // Used in the deserializer's debug log; the secret is not included and durations are
        // printed in seconds.
        return "Client{" + "id='" + id + '\'' + ", clientId='" + clientId + '\'' + ", scopes=" + Arrays.toString(
                scopes) + ", grantTypes=" + Arrays.toString(grantTypes) + ", pkce=" + pkce
                + ", redirectUris=" + redirectUris + ", jwtAccessTokenDuration=" + jwtAccessTokenDuration.toSeconds()
                + ", jwtRefreshTokenDuration=" + jwtRefreshTokenDuration.toSeconds() + '}';
    }

    /**
     * Builder for the client object.
     */
    public static class ClientBuilder {
        /**
         * A fresh random id per builder, used unless setIdToExistingClient replaces it later.
         */
        private String id = UUID.randomUUID().toString();
        private String clientId;
        private String clientSecret;
        private String[] scopes;
        private String[] grantTypes;
        private boolean pkce;
        @NotNull
        private Set<String> redirectUris;
        /**
         * These defaults stay in place whenever a setter gets a non-positive duration.
         */
        private Duration jwtAccessTokenDuration = Duration.ofSeconds(1800);
        private Duration jwtRefreshTokenDuration = Duration.ofSeconds(30 * 24 * 3600);
        private boolean reuseRefreshTokens = false;

        /**
         * All four arguments are required; secret and pkce mode are decided later by one of the
         * two build methods.
         */
        public ClientBuilder(String clientId, String[] scopes, String[] grantTypes, Set<String> redirectUris) {
            Assert.notNull(clientId, "clientId cannot be null");
            Assert.notNull(scopes, "scopes cannot be null");
            Assert.notNull(grantTypes, "userinfoAuthType cannot be null");
            Assert.notNull(redirectUris, "redirectUris cannot be null");
            this.clientId = clientId;
            this.scopes = scopes;
            this.grantTypes = grantTypes;
            this.redirectUris = redirectUris;
        }

        /**
         * Forces an empty secret, whatever was set before, so a PKCE client never carries secret
         * text.
         */
        public Client buildPkceClient() {
            pkce = true;
            clientSecret = "";
            return new Client(this);
        }

        /**
         * A null secret is rejected with IllegalArgumentException, while an empty one is accepted.
         */
        public Client buildClientWithSecret(String clientSecret) {
            Assert.notNull(clientSecret, "clientSecret cannot be null");
            this.pkce = false;
            this.clientSecret = clientSecret;
            return new Client(this);
        }

        public ClientBuilder setJwtAccessTokenDuration(Duration jwtAccessTokenDuration) {
            // Non-positive values are ignored, so the deserializer's 0 for a missing key keeps
            // 1800 s; toSeconds truncates, so 500 ms also counts as zero.
            if (jwtAccessTokenDuration.toSeconds() > 0) {
                this.jwtAccessTokenDuration = jwtAccessTokenDuration;
            }
            return this;
        }

        public ClientBuilder setJwtRefreshTokenDuration(Duration jwtRefreshTokenDuration) {
            // Same rule as the access token duration, keeping the 30-day default for non-positive
            // input.
            if (jwtRefreshTokenDuration.toSeconds() > 0) {
                this.jwtRefreshTokenDuration = jwtRefreshTokenDuration;
            }
            return this;
        }

        public ClientBuilder reuseRefreshToken(boolean reuseRefreshToken) {
            this.reuseRefreshTokens = reuseRefreshToken;
            return this;
        }
    }
}
