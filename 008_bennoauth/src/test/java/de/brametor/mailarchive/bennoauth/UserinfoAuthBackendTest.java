/*
 * Runs the server with the userinfo_auth backend, played by a Python script. The
 * @DynamicPropertySource hook starts the script before the Spring context is built, waits for its
 * first output line and registers its URL as a property. @DirtiesContext closes this context after
 * the class, so later test classes do not reuse a server wired to this backend. The single test
 * runs the code flow for dave and checks the error page after a wrong password for carol.
 */
package de.brametor.mailarchive.bennoauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The server with the userinfo_auth backend, played by stubs/bennoauth/userinfo_auth on a free port.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "benno.clients.path=src/test/resources/clients",
        "benno.extern.auth-type=userinfo_auth",
        "benno.extern.userinfo-auth.token=test-token",
        "spring.sql.init.mode=always",
        "spring.sql.init.schema-locations=classpath:db/mariadb-schema.sql"})
@DirtiesContext
class UserinfoAuthBackendTest {

    // Static, because the static property hook starts the process and the @AfterAll method stops
    // it.
    private static Process userinfoAuth;

    @LocalServerPort
    int port;
    @Autowired
    JdbcTemplate jdbcTemplate;

    @DynamicPropertySource
    static void startUserinfoAuth(DynamicPropertyRegistry registry) throws Exception {
        int stubPort;
        // Binding port 0 makes the OS pick a free port; the socket is closed right away so the
        // script can bind that number.
        try (ServerSocket socket = new ServerSocket(0)) {
            stubPort = socket.getLocalPort();
        }
        userinfoAuth = new ProcessBuilder("python3", "../stubs/bennoauth/userinfo_auth",
                "--port", String.valueOf(stubPort), "--token", "test-token").redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // the stand-in prints one line once it listens
        new BufferedReader(new InputStreamReader(userinfoAuth.getInputStream())).readLine();
        // Registered only after the script has printed its line, so the server is never told about
        // the URL before something listens on it.
        registry.add("benno.extern.userinfo-auth.url", () -> "http://127.0.0.1:" + stubPort + "/userinfo");
    }

    @AfterAll
    static void stopUserinfoAuth() {
        // Stops the script once all tests of the class have run.
        userinfoAuth.destroy();
    }

    @Test
    void codeFlowAndUserinfoWithTheUserinfoAuthBackend() throws Exception {
        // Removes dave's stored consent so the code flow passes through the consent page, as
        // authorizationCodeTokens expects.
        jdbcTemplate.update("DELETE FROM oauth2_authorization_consent WHERE principal_name = ?", "dave");
        OAuthBrowser browser = new OAuthBrowser(port);
        JsonNode tokens = browser.authorizationCodeTokens("test-web", "test-web-secret", "dave", "dave-secret");
        JsonNode access = OAuthBrowser.claims(tokens.get("access_token").asText());
        assertEquals("dave", access.get("name").asText());
        assertEquals("ADMIN", access.get("role").asText());
        JsonNode user = OAuthBrowser.json(browser.get("/userinfo", tokens.get("access_token").asText()).body()).get("user");
        assertTrue(user.get("containers").toString().contains("support"), user.toString());

        // A second browser with its own cookie jar, so carol's failed login does not touch dave's
        // session.
        OAuthBrowser other = new OAuthBrowser(port);
        // Follows the login's error redirect with the same browser, then checks the backend's
        // message on the resulting page.
        String error = other.get(OAuthBrowser.location(other.login("test-web", "carol", "wrong"))).body();
        assertTrue(error.contains("wrong password"), error);
    }
}
