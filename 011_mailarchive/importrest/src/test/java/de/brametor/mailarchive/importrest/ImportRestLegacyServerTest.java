package de.brametor.mailarchive.importrest;

import static org.junit.Assert.assertEquals;

import de.brametor.mailarchive.importrest.config.yaml.ConfigurationHandler;
import de.brametor.mailarchive.importrest.config.yaml.Server;
import de.brametor.mailarchive.stubs.importauth.ImportAuthStub;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The older import server, configured from YAML and started the way its Main does, asking the
 * importauth stand-in as its authorizationUrl.
 */
public class ImportRestLegacyServerTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static ImportAuthStub stub;
    private static JettyServer server;
    private static int port;
    private static File inbox;
    private static File standardPath;

    @BeforeClass
    public static void startServer() throws Exception {
        inbox = tmp.newFolder("inbox");
        standardPath = tmp.newFolder("standard");
        Properties auth = new Properties();
        auth.setProperty("host", "127.0.0.1");
        // The password the stub accepts for the Basic user "legacy".
        auth.setProperty("import.legacy.password", "legacy-pw");
        auth.setProperty("import.legacy.url.1", "file://" + inbox);
        auth.setProperty("import.legacy.containers.1", "LEGACY");
        // The second target is the literal word standardPath, and the test expects that file in
        // the folder configured as standardPath in the YAML.
        auth.setProperty("import.legacy.url.2", "standardPath");
        auth.setProperty("import.legacy.containers.2", "STANDARD");
        stub = new ImportAuthStub(auth);
        stub.start();

        // Picks a free port and frees it again so the server can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Path yaml = tmp.newFile("importrest.yml").toPath();
        Files.writeString(yaml, String.join("\n",
            "benno:",
            "  import:",
            "    rest:",
            "      server: {hostUri: 'http://127.0.0.1', port: " + port + "}",
            "      authorizationUrl: 'http://127.0.0.1:" + stub.getPort() + "/authorize'",
            "      secretHeaders: [X-BENNO-SECRET, X-Benno-Token]",
            "      standardPath: " + standardPath,
            ""));
        // Only the port is taken from the parsed configuration, so a malformed YAML fails here,
        // before any server starts.
        Server config = ConfigurationHandler.getInstance(yaml).getConfig().getBenno().getImporter().getRest().getServer();
        server = new JettyServer();
        server.configureHttpServer("127.0.0.1", config.getPort());
        server.startServer();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // The server stops before the stub it calls for authorization.
        server.stopServer();
        stub.stop();
    }

    @Test
    public void inboxStoresMailInFileStorageAndStandardPath() throws Exception {
        String mail = "From: nina@example.com\r\nTo: otto@example.com\r\nSubject: legacy\r\n\r\nOld server.\r\n";
        HttpResponse<String> response = put(basic("legacy", "legacy-pw"), mail);
        assertEquals(200, response.statusCode());
        String sha = sha256(mail);
        // The answer is "OK " followed by the upper-case hex SHA-256 of the mail exactly as sent.
        assertEquals("OK " + sha, response.body());
        // The file name is the hash, "-000:", the container and ".eml". The content is one
        // "X-BENNO-GW: <container>" line ending in LF, followed by the unchanged mail.
        assertEquals("X-BENNO-GW: LEGACY\n" + mail, Files.readString(inbox.toPath().resolve(sha + "-000:LEGACY.eml")));
        assertEquals("X-BENNO-GW: STANDARD\n" + mail, Files.readString(standardPath.toPath().resolve(sha + "-000:STANDARD.eml")));

        // The same mail with a wrong password is refused with 401.
        assertEquals(401, put(basic("legacy", "wrong"), mail).statusCode());
    }

    private static String basic(String user, String password) {
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    private static HttpResponse<String> put(String authorization, String body) throws Exception {
        // Sends the raw mail as the PUT body with only an Authorization header and no content
        // type.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/rest/inbox"))
            .header("Authorization", authorization)
            .PUT(HttpRequest.BodyPublishers.ofString(body)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    private static String sha256(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        // Upper-case hex, two characters per byte; digest bytes 0xAB 0x01 give "AB01", matching
        // how the server names files.
        return HexFormat.of().withUpperCase().formatHex(digest);
    }
}
