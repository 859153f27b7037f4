/*
 * Starts the importauth stub with three import ids and then two JettyServers, A and B, each on a
 * free port with a YAML built by startServer. Server A's inbox asks the stub's /storageurl
 * endpoint where each import id's mail goes. acme and journal write into the inbox folder; forward
 * sends to server B's /rest/archive. Both ports are picked before the stub is configured, because
 * the forward URL needs B's port, and the stub starts before the servers because its port goes
 * into their YAML. The tests cover inbox uploads with Basic and JWT, archive uploads, forwarding
 * from A to B, and unwrapping a journal report.
 */
package de.brametor.mailarchive.bennoimport.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.brametor.mailarchive.bennoimport.core.utils.JwtUtil;
import de.brametor.mailarchive.bennoimport.rest.config.yaml.Benno;
import de.brametor.mailarchive.bennoimport.rest.config.yaml.ConfigurationHandler;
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
 * Two import servers (A: inbox route, B: archive route for A's forwards) and the importauth
 * stand-in, built from YAML configurations the way Main builds them.
 */
public class ImportRestServerTest {

    /**
     * The same secret goes into each server's jwt block and signs the test tokens, so tokens
     * signed with it are accepted and tokens signed with anything else are refused.
     */
    private static final String SECRET = "test-shared-secret-of-at-least-32-bytes";

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static ImportAuthStub stub;
    private static JettyServer serverA;
    private static JettyServer serverB;
    private static int portA;
    private static int portB;
    private static File inbox;
    /**
     * Archive inbox of server B, where its /rest/archive stores mail, including what A forwards.
     */
    private static File archiveInboxB;
    /**
     * One client is shared by all requests; each request carries its own Authorization header.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    @BeforeClass
    public static void startServers() throws Exception {
        inbox = tmp.newFolder("inbox");
        archiveInboxB = tmp.newFolder("archive-inbox-b");
        portA = freePort();
        // Picked here, before the stub properties, because the forward target URL below needs B's
        // port.
        portB = freePort();
        Properties auth = new Properties();
        auth.setProperty("host", "127.0.0.1");
        // Must equal the storageUrl token in the servers' YAML.
        auth.setProperty("token", "storage-token");
        // Containers are comma-separated, so acme stores under "ACME" and "SALES", giving the file
        // suffix ":ACME:SALES".
        addImportId(auth, "acme", "standard", "file://" + inbox, "ACME,SALES");
        addImportId(auth, "journal", "msjournal", "file://" + inbox, "JOURNAL");
        // This target is B's archive endpoint, so uploads for forward leave A over HTTP instead of
        // being written to a file.
        addImportId(auth, "forward", "standard", "http://127.0.0.1:" + portB + "/rest/archive", "FORWARD");
        stub = new ImportAuthStub(auth);
        stub.start();
        // Both servers get the same YAML layout; only the port and the archive inbox folder
        // differ.
        serverA = startServer(portA, inbox);
        serverB = startServer(portB, archiveInboxB);
    }

    @AfterClass
    public static void stopServers() throws Exception {
        serverA.stopServer();
        serverB.stopServer();
        stub.stop();
        // Drops the cached configuration so a later test class reads its own YAML.
        ConfigurationHandler.unsetInstance();
    }

    @Test
    public void inboxStoresMailWithContainersForBasicAndJwt() throws Exception {
        String mail = mail("inbox basic");
        HttpResponse<String> basic = put(portA, "/rest/inbox/acme", basic("acme", "acme-pw"), mail);
        assertEquals(200, basic.statusCode());
        assertEquals("OK " + sha256(mail), basic.body());
        // The file name uses the hash of the mail as sent, while the content gets one
        // CRLF-terminated X-BENNO-GW line per container in front of it.
        String stored = Files.readString(inbox.toPath().resolve(sha256(mail) + ":ACME:SALES.eml"));
        assertEquals("X-BENNO-GW: ACME\r\nX-BENNO-GW: SALES\r\n" + mail, stored);

        String jwtMail = mail("inbox jwt");
        // The JWT subject is the import id, the same id that appears in the URL path.
        String token = "Bearer " + JwtUtil.generateJwtToken("acme", SECRET, 5);
        assertEquals("OK " + sha256(jwtMail), put(portA, "/rest/inbox/acme", token, jwtMail).body());
        assertTrue(inbox.toPath().resolve(sha256(jwtMail) + ":ACME:SALES.eml").toFile().exists());

        // Replacing 't' with 'x' gives a different secret, so the signature check fails and the
        // upload is refused with 401.
        String wrongToken = "Bearer " + JwtUtil.generateJwtToken("acme", SECRET.replace('t', 'x'), 5);
        assertEquals(401, put(portA, "/rest/inbox/acme", wrongToken, mail("inbox wrong token")).statusCode());
    }

    @Test
    public void archiveStoresMailAndInboxForwardsToAnotherServersArchive() throws Exception {
        String mail = mail("archive basic");
        // Basic credentials for the archive come from the basicAuth block of B's YAML.
        assertEquals("OK " + sha256(mail), put(portB, "/rest/archive", basic("archive", "archive-pw"), mail).body());
        // The archive stores the mail unchanged as "<hash>.eml", with no container header or
        // suffix.
        assertEquals(mail, Files.readString(archiveInboxB.toPath().resolve(sha256(mail) + ".eml")));

        String jwtMail = mail("archive jwt");
        // For the archive, the JWT subject is the SHA-256 of the mail itself, not an import id.
        String token = "Bearer " + JwtUtil.generateJwtToken(sha256(jwtMail), SECRET, 5);
        assertEquals(200, put(portB, "/rest/archive", token, jwtMail).statusCode());
        assertTrue(archiveInboxB.toPath().resolve(sha256(jwtMail) + ".eml").toFile().exists());
        assertEquals(401, put(portB, "/rest/archive", basic("archive", "wrong"), mail("archive wrong")).statusCode());

        String forwarded = mail("forwarded");
        assertEquals(200, put(portA, "/rest/inbox/forward", basic("forward", "forward-pw"), forwarded).statusCode());
        // A puts its gateway header in front before forwarding, so B hashes that longer text.
        String withHeader = "X-BENNO-GW: FORWARD\r\n" + forwarded;
        // B names the file after the hash of what it received and adds ":FORWARD", unlike a direct
        // archive upload.
        Path landed = archiveInboxB.toPath().resolve(sha256(withHeader) + ":FORWARD.eml");
        assertEquals(withHeader, Files.readString(landed));
    }

    @Test
    public void journalReportIsUnwrappedWithItsEnvelope() throws Exception {
        String original = "From: kim@example.com\r\nTo: lee@example.com\r\nSubject: numbers\r\n\r\nFine.\r\n";
        // The report wraps the original mail: a text/plain part holds the envelope (Sender, To,
        // Cc), and a message/rfc822 part holds the original mail.
        String report = "From: journal@example.com\r\nTo: archive@example.com\r\nSubject: Journal report\r\n"
            + "X-MS-Journal-Report: \r\nMIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"b1\"\r\n\r\n"
            + "--b1\r\nContent-Type: text/plain\r\n\r\nSender: Kim@Example.com\r\nSubject: numbers\r\n"
            + "To: lee@example.com\r\nCc: max@example.com\r\n\r\n"
            + "--b1\r\nContent-Type: message/rfc822\r\n\r\n" + original + "--b1--\r\n";
        HttpResponse<String> response = put(portA, "/rest/inbox/journal", basic("journal", "journal-pw"), report);
        assertEquals(200, response.statusCode());
        // Cuts off "OK " to leave the hash the server gave the stored mail.
        String sha = response.body().substring(3);
        String stored = Files.readString(inbox.toPath().resolve(sha + ":JOURNAL.eml"));
        assertTrue(stored.startsWith("X-BENNO-GW: JOURNAL\r\nX-REAL-MAILFROM: kim@example.com\r\n"
            + "X-REAL-RCPTTO: lee@example.com\r\nX-REAL-RCPTTO: max@example.com\r\nFrom: kim@example.com\r\n"));
        assertTrue(stored.contains("Subject: numbers"));
        assertFalse(stored.contains("X-MS-Journal-Report"));
    }

    /**
     * Each server gets its own temporary folder for its YAML and its tempFiles path.
     */
    private static JettyServer startServer(int port, File archiveInbox) throws Exception {
        Path temp = tmp.newFolder().toPath();
        Path yaml = temp.resolve("config.yml");
        Files.writeString(yaml, String.join("\n",
            "benno:",
            "  restServer: {hostUri: 'http://127.0.0.1', port: " + port + "}",
            "  jwt: {sharedSecret: " + SECRET + "}",
            "  inboxEndpoint:",
            "    secretHeaders: [X-BENNO-SECRET]",
            "    minBackends: 1",
            "    hostnames: ['127.0.0.1:" + port + "']",
            "    httpClient: {connectTimeoutInMs: 5000}",
            "    storageUrl: {endpoint: 'http://127.0.0.1:" + stub.getPort() + "/storageurl', token: storage-token}",
            "  archiveEndpoint:",
            "    inboxPath: " + archiveInbox,
            "    basicAuth: {username: archive, password: archive-pw}",
            "  tempFiles: {path: " + temp + "}",
            ""));
        // Unsets the cached configuration first, so getInstance reads this YAML and not the one of
        // the server started before.
        ConfigurationHandler.unsetInstance();
        Benno benno = ConfigurationHandler.getInstance(yaml).getConfig().getBenno();
        JettyServer server = new JettyServer();
        // Unlike the legacy server, this JettyServer takes the parsed Benno configuration
        // directly.
        server.configureHttpServer("127.0.0.1", benno.getRestServer().getPort(), benno);
        server.startServer();
        return server;
    }

    /**
     * Builds keys per import id; for id "acme" this gives import.acme.password=acme-pw,
     * import.acme.mailtype, and url.1 and containers.1 for a single target.
     */
    private static void addImportId(Properties auth, String id, String mailType, String url, String containers) {
        auth.setProperty("import." + id + ".password", id + "-pw");
        auth.setProperty("import." + id + ".mailtype", mailType);
        auth.setProperty("import." + id + ".url.1", url);
        auth.setProperty("import." + id + ".containers.1", containers);
    }

    /**
     * Each call uses a different subject, so each mail has its own hash and its own file name
     * across tests.
     */
    private static String mail(String subject) {
        return "From: alice@example.com\r\nTo: bob@example.com\r\nSubject: " + subject + "\r\n\r\nBody of " + subject + ".\r\n";
    }

    private static String basic(String user, String password) {
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    private static HttpResponse<String> put(int port, String path, String authorization, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
            .header("Authorization", authorization)
            .PUT(HttpRequest.BodyPublishers.ofString(body)).build();
        return CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
    }

    private static String sha256(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().withUpperCase().formatHex(digest);
    }

    private static int freePort() throws Exception {
        // Binds port 0 to get a free number and closes the socket before a server binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
