/*
 * Plays both the browser and the OAuth client against the running server. One HttpClient keeps
 * cookies, so the login session carries over between calls, and it never follows redirects, so
 * each step can assert on the Location header. login starts an authorization request, reads the
 * CSRF token from the login page and posts the form. authorizationCodeTokens follows on from
 * login's redirect, through the consent page, to the token endpoint. The static helpers parse
 * JSON, decode JWT payloads without checking signatures and pull regex groups, failing the test
 * when nothing matches.
 */
package de.brametor.mailarchive.bennoauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays the browser and the client of the authorization code flow against the running server.
 */
class OAuthBrowser {

    /**
     * This must be the redirect URI registered for the client. It is never requested, because
     * redirects are not followed; only the code in the Location header pointing at it is read.
     */
    static final String REDIRECT_URI = "http://127.0.0.1:8080/authorized";
    private static final ObjectMapper JSON = new ObjectMapper();
    private final String base;
    /**
     * The CookieManager holds the session cookie from login to consent. Redirect.NEVER leaves
     * every 302 to the caller.
     */
    private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager())
            .followRedirects(HttpClient.Redirect.NEVER).build();

    OAuthBrowser(int port) {
        this.base = "http://127.0.0.1:" + port;
    }

    HttpResponse<String> get(String pathOrUrl) throws Exception {
        // Absolute URLs, as taken from Location headers, are used unchanged; paths are prefixed
        // with the server base. Accept text/html makes the request look like a browser page
        // request.
        URI uri = URI.create(pathOrUrl.startsWith("http") ? pathOrUrl : base + pathOrUrl);
        return http.send(HttpRequest.newBuilder(uri).header("Accept", "text/html").build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Sends no Accept header, only the bearer token, as an API client of /userinfo would.
     */
    HttpResponse<String> get(String path, String bearerToken) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(base + path)).header("Authorization", "Bearer " + bearerToken).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    HttpResponse<String> post(String path, String form, String basicUser, String basicPassword) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form));
        // When basicUser is null, no Authorization header is sent; the login and consent form
        // posts rely on the session cookie instead.
        if (basicUser != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder()
                    .encodeToString((basicUser + ":" + basicPassword).getBytes(StandardCharsets.UTF_8)));
        }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Starts an authorization request and posts the login form; returns the answer to the login post. */
    HttpResponse<String> login(String clientId, String username, String password) throws Exception {
        HttpResponse<String> authorize = get("/oauth2/authorize?response_type=code&client_id=" + clientId
                + "&scope=openid%20profile&state=st1&redirect_uri=" + REDIRECT_URI);
        assertEquals(302, authorize.statusCode());
        // The request is not yet authenticated, so the server must answer with a redirect to the
        // login page.
        assertTrue(location(authorize).endsWith("/login"), location(authorize));
        // The login form must be posted with the CSRF token from its hidden input, or the post
        // would be refused.
        String csrf = find(get("/login").body(), "name=\"_csrf\" value=\"([^\"]+)\"");
        return post("/login", "username=" + enc(username) + "&password=" + enc(password) + "&_csrf=" + enc(csrf), null, null);
    }

    /** Login, consent and code exchange; returns the token endpoint's JSON answer. */
    JsonNode authorizationCodeTokens(String clientId, String secret, String username, String password) throws Exception {
        HttpResponse<String> login = login(clientId, username, password);
        // After a successful login the server redirects back to the saved authorization request;
        // the error path sends /login?error instead.
        assertTrue(location(login).contains("/oauth2/authorize?"), location(login));
        HttpResponse<String> authorize = get(location(login));
        assertTrue(location(authorize).contains("/oauth2/consent?"), location(authorize));
        // The consent form's state is read from the page and echoed in the approval post.
        String state = find(get(location(authorize)).body(), "name=\"state\" value=\"([^\"]+)\"");
        HttpResponse<String> consent = post("/oauth2/authorize", "client_id=" + clientId + "&state=" + enc(state)
                + "&scope=openid&scope=profile", null, null);
        assertTrue(location(consent).startsWith(REDIRECT_URI + "?code="), location(consent));
        // The code runs up to the next "&"; for "...authorized?code=abc&state=x" this gives "abc".
        String code = find(location(consent), "code=([^&]+)");
        // The client authenticates with Basic, and redirect_uri has to repeat the value from the
        // authorization request.
        HttpResponse<String> token = post("/oauth2/token", "grant_type=authorization_code&code=" + code
                + "&redirect_uri=" + enc(REDIRECT_URI), clientId, secret);
        assertEquals(200, token.statusCode(), token.body());
        return JSON.readTree(token.body());
    }

    static JsonNode json(String body) throws Exception {
        return JSON.readTree(body);
    }

    static JsonNode claims(String jwt) throws Exception {
        // The payload is the second dot-separated part of the JWT, base64url without padding; the
        // signature is not checked.
        return JSON.readTree(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]));
    }

    static String location(HttpResponse<String> response) {
        // A missing Location header gives "" rather than failing, so the assertions that follow
        // report a clear mismatch.
        return response.headers().firstValue("Location").orElse("");
    }

    private static String find(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        // Fails the test, printing the regex and the searched text, when nothing matches.
        assertTrue(matcher.find(), regex + " not in " + text);
        return matcher.group(1);
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
