/*
 * Builds a Client from one YAML mapping node for Jackson. The optional keys for token durations,
 * pkce and clientSecret are read first, falling back to 0, false and null. The four required keys
 * are then split on commas and passed to Client.ClientBuilder, and the pkce flag decides which
 * build method produces the result. A missing required key ends as IllegalArgumentException.
 */
package de.brametor.mailarchive.bennoauth.client.utils;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import de.brametor.mailarchive.bennoauth.client.Client;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This deserializer maps the client yml input to a client object.
 */
public class ClientDeserializer extends StdDeserializer<Client> {

    private static final Logger LOGGER = LogManager.getLogger(ClientDeserializer.class);
    /**
     * Splits on commas and drops whitespace around them, so "openid , profile" gives ["openid",
     * "profile"].
     */
    private static final String SPLIT_REGEX = "\\s*,\\s*";
    private static final String CLIENT_SECRET = "clientSecret";
    private static final String JWT_ACCESS_TOKEN_DURATION = "jwtAccessTokenDuration";
    private static final String JWT_REFRESH_TOKEN_DURATION = "jwtRefreshTokenDuration";
    private static final String PKCE = "pkce";

    /**
     * No-argument constructor, needed when Jackson creates the deserializer from the
     * JsonDeserialize annotation.
     */
    public ClientDeserializer() {
        this(null);
    }

    public ClientDeserializer(Class<?> vc) {
        super(vc);
    }

    @Override
    public Client deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {

        // Reads the whole mapping into a tree so keys can be looked up by name in any order.
        final JsonNode clientNode = jp.getCodec().readTree(jp);
        return convertNodeToClient(clientNode);
    }

    private Client convertNodeToClient(final JsonNode clientNode) {
        // 0 means unset here; the builder setters ignore non-positive values and keep their
        // defaults.
        int jwtAccessTokenSeconds = 0;
        int jwtRefreshTokenSeconds = 0;
        String clientSecret = null;
        boolean pkce = false;

        if (clientNode.get(JWT_ACCESS_TOKEN_DURATION) != null) {
            // intValue gives 0 for a non-numeric node, which again leaves the default duration in
            // place.
            jwtAccessTokenSeconds = clientNode.get(JWT_ACCESS_TOKEN_DURATION).intValue();
        }
        if (clientNode.get(JWT_REFRESH_TOKEN_DURATION) != null) {
            jwtRefreshTokenSeconds = clientNode.get(JWT_REFRESH_TOKEN_DURATION).intValue();
        }
        if (clientNode.get(PKCE) != null) {
            // asBoolean reads the text "true" as true and other text as false.
            pkce = clientNode.get(PKCE).asBoolean();
            if (clientNode.get(CLIENT_SECRET) != null) {
                clientSecret = clientNode.get(CLIENT_SECRET).asText().stripLeading();
            } else {
                clientSecret = "";
            }
        }
        // A present clientSecret is read whatever pkce says; buildPkceClient replaces it with an
        // empty string anyway.
        if (clientNode.get(CLIENT_SECRET) != null) {
            clientSecret = clientNode.get(CLIENT_SECRET).asText().stripLeading();
        }
        try {
            // get returns null for a missing required key, so asText throws the
            // NullPointerException caught below.
            var clientBuilder = new Client.ClientBuilder(clientNode.get("clientId").asText().stripLeading(),
                        clientNode.get("scopes").asText().stripLeading().split(SPLIT_REGEX),
                        clientNode.get("grantTypes").asText().stripLeading().split(SPLIT_REGEX),
                        new HashSet<>(Arrays.asList(clientNode.get("redirectUris").asText().stripLeading().split(SPLIT_REGEX))))
                        .setJwtAccessTokenDuration(Duration.ofSeconds(jwtAccessTokenSeconds))
                        .setJwtRefreshTokenDuration(Duration.ofSeconds(jwtRefreshTokenSeconds));

            if (pkce) {
                Client pkceClient = clientBuilder.buildPkceClient();
                LOGGER.debug("Registered client in benno: {}", pkceClient);
                return pkceClient;
            }
            // When neither pkce nor clientSecret is given the secret is still null, and the
            // builder's Assert then throws IllegalArgumentException.
            Client secretClient = clientBuilder.buildClientWithSecret(clientSecret);
            LOGGER.debug("Registered client in benno: {}", secretClient);
            return secretClient;
        }
        catch (NullPointerException ex) {
            // Turns the NullPointerException into IllegalArgumentException, keeping it as the
            // cause.
            LOGGER.error("Can't deserialize client from yml file", ex);
            throw new IllegalArgumentException("Can't deserialize client from yml file", ex);
        }
    }
}
