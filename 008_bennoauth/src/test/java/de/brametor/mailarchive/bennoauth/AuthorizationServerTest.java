/*
 * Boots the whole authorization server on a random port against the database and the benno_authd
 * stub, then drives it over HTTP through OAuthBrowser. Before each test, setUp creates a new
 * browser and deletes alice's stored consent. The consent must be deleted because
 * authorizationCodeTokens asserts a redirect to the consent page, and a consent kept from an
 * earlier test would skip that page. The tests cover discovery and the key set, the claims of a
 * code-flow token, the login error view, refresh and client-credentials grants, userinfo, and the
 * clients registered from the client files.
 */
package de.brametor.mailarchive.bennoauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository;

/**
 * The server on MariaDB (spring.datasource.* of application.yml, overridable with -D) with the
 * benno_auth.d backend played by stubs/bennoauth/benno_authd and two client files.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "benno.clients.path=src/test/resources/clients",
        "benno.extern.auth-type=benno_authd",
        "benno.extern.benno-authd.service=../stubs/bennoauth/benno_authd",
        "spring.sql.init.mode=always",
        "spring.sql.init.schema-locations=classpath:db/mariadb-schema.sql"})
class AuthorizationServerTest {

    // Filled with the port that was actually bound, so each browser targets the running server.
    @LocalServerPort
    int port;
    @Autowired
    JdbcTemplate jdbcTemplate;
    @Autowired
    RegisteredClientRepository registeredClientRepository;
    // Replaced before every test, so each test starts with an empty cookie jar and no login
    // session from an earlier test.
    OAuthBrowser browser;

    @BeforeEach
    void setUp() {
        browser = new OAuthBrowser(port);
        // Without this delete, alice's consent from an earlier test would let /oauth2/authorize
        // issue a code straight away, and the consent-page assertion in authorizationCodeTokens
        // would fail.
        jdbcTemplate.update("DELETE FROM oauth2_authorization_consent WHERE principal_name = ?", "alice");
    }

    @Test
    void discoveryAndKeySetAnswer() throws Exception {
        JsonNode discovery = OAuthBrowser.json(browser.get("/.well-known/openid-configuration").body());
        // The issuer is the configured value, not the random test port, so it comes from
        // configuration rather than from the request's host.
        assertEquals("http://127.0.0.1:9000", discovery.get("issuer").asText());
        assertTrue(discovery.get("userinfo_endpoint").asText().endsWith("/userinfo"));
        JsonNode keys = OAuthBrowser.json(browser.get("/oauth2/jwks").body()).get("keys");
        // The key set is read by position: the first key must be RSA and the second an EC key on
        // the secp256k1 curve.
        assertEquals("RSA", keys.get(0).get("kty").asText());
        assertEquals("secp256k1", keys.get(1).get("crv").asText());
    }

    @Test
    void codeFlowGivesTokensWithTheBackendsClaims() throws Exception {
        // Runs the full login, consent and code exchange, so these claims come from the backend
        // stub's answer for alice.
        JsonNode tokens = browser.authorizationCodeTokens("test-web", "test-web-secret", "alice", "alice-secret");
        JsonNode access = OAuthBrowser.claims(tokens.get("access_token").asText());
        assertEquals("alice", access.get("sub").asText());
        assertEquals("alice", access.get("name").asText());
        assertEquals("ADMIN", access.get("role").asText());
        JsonNode id = OAuthBrowser.claims(tokens.get("id_token").asText());
        // The ID token carries a nested user object, and the display name in it comes from the
        // backend rather than from the login name.
        assertEquals("Alice Archer", id.get("user").get("displayUsername").asText());
        assertTrue(tokens.hasNonNull("refresh_token"));
    }

    @Test
    void wrongPasswordIsAnsweredWithTheErrorView() throws Exception {
        HttpResponse<String> login = browser.login("test-web", "alice", "wrong");
        // A rejected login redirects to /login?error; the Location header is passed as the failure
        // message so a wrong redirect shows up in the output.
        assertTrue(OAuthBrowser.location(login).endsWith("/login?error"), OAuthBrowser.location(login));
        // The page is fetched with the same browser, whose cookies hold the session of the failed
        // login.
        String page = browser.get("/login?error").body();
        assertTrue(page.contains("ERR_AUTHZ"), page);
        assertTrue(page.contains("Cannot find user alice"), page);
    }

    @Test
    void refreshTokenAndClientCredentialsGiveNewTokens() throws Exception {
        JsonNode tokens = browser.authorizationCodeTokens("test-web", "test-web-secret", "alice", "alice-secret");
        HttpResponse<String> refreshed = browser.post("/oauth2/token", "grant_type=refresh_token&refresh_token="
                + tokens.get("refresh_token").asText(), "test-web", "test-web-secret");
        assertEquals(200, refreshed.statusCode(), refreshed.body());
        JsonNode newTokens = OAuthBrowser.json(refreshed.body());
        // A new refresh token has to differ from the old one, so the test checks that refresh
        // tokens are rotated.
        assertNotEquals(tokens.get("refresh_token").asText(), newTokens.get("refresh_token").asText());
        assertEquals("alice", OAuthBrowser.claims(newTokens.get("access_token").asText()).get("name").asText());

        // A client-credentials grant for test-service yields a token whose subject is the client
        // id, because no user takes part.
        HttpResponse<String> service = browser.post("/oauth2/token", "grant_type=client_credentials&scope=archive.read",
                "test-service", "test-service-secret");
        assertEquals(200, service.statusCode(), service.body());
        assertEquals("test-service", OAuthBrowser.claims(OAuthBrowser.json(service.body()).get("access_token").asText()).get("sub").asText());
        // test-web is registered only for authorization code and refresh token (see the last
        // test), so the token endpoint must reject this grant with 400 and unauthorized_client.
        HttpResponse<String> notAllowed = browser.post("/oauth2/token", "grant_type=client_credentials",
                "test-web", "test-web-secret");
        assertEquals(400, notAllowed.statusCode());
        assertTrue(notAllowed.body().contains("unauthorized_client"), notAllowed.body());
    }

    @Test
    void userinfoAnswersArchivesRolesAndMails() throws Exception {
        JsonNode tokens = browser.authorizationCodeTokens("test-web", "test-web-secret", "alice", "alice-secret");
        HttpResponse<String> userinfo = browser.get("/userinfo", tokens.get("access_token").asText());
        assertEquals(200, userinfo.statusCode(), userinfo.body());
        JsonNode user = OAuthBrowser.json(userinfo.body()).get("user");
        // containers and mails are searched in their JSON text, so the test passes whatever their
        // inner layout is, as long as the values occur.
        assertTrue(user.get("containers").toString().contains("board"), user.toString());
        assertTrue(user.get("mails").toString().contains("a.archer@example.org"), user.toString());
        assertEquals("ADMIN", OAuthBrowser.json(userinfo.body()).get("role").asText());
    }

    @Test
    void everyClientFileOfTheClientsPathIsRegistered() {
        // The grant-type sets come from the client files under benno.clients.path and must match
        // exactly, with no extra grants.
        assertEquals(Set.of(AuthorizationGrantType.AUTHORIZATION_CODE, AuthorizationGrantType.REFRESH_TOKEN),
                registeredClientRepository.findByClientId("test-web").getAuthorizationGrantTypes());
        assertEquals(Set.of(AuthorizationGrantType.CLIENT_CREDENTIALS),
                registeredClientRepository.findByClientId("test-service").getAuthorizationGrantTypes());
    }
}
