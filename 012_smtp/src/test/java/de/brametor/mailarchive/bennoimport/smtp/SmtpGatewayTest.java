/*
 * Runs the SMTP gateway against a live REST import server and an import-auth server, and checks
 * where the mail ends up. The class setup starts both servers once for all tests: the import-auth
 * server from properties naming two import ids, and the REST server from a YAML file written to a
 * temp folder. Each test builds its own gateway with startGateway, sends through send or
 * sendFails, and inspects the shared inbox directory with landed and count. One test also launches
 * the archive daemon as a separate JVM and polls its compressed repository until the delivered
 * mail appears there and has left the inbox.
 */
package de.brametor.mailarchive.bennoimport.smtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.brametor.mailarchive.bennoarchive.BennoArchive;
import de.brametor.mailarchive.bennoimport.rest.JettyServer;
import de.brametor.mailarchive.bennoimport.rest.config.yaml.Benno;
import de.brametor.mailarchive.bennoimport.rest.config.yaml.ConfigurationHandler;
import de.brametor.mailarchive.bennoimport.smtp.smtp.SMTPServerBuilder;
import de.brametor.mailarchive.stubs.importauth.ImportAuthStub;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.eclipse.angus.mail.smtp.SMTPSendFailedException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.subethamail.smtp.server.SMTPServer;

/**
 * The SMTP gateway built by its own SMTPServerBuilder from a YAML file, in front of a REST import
 * server and the importauth stand-in; mail is sent by a Jakarta Mail client.
 */
public class SmtpGatewayTest {

    /**
     * The same secret goes into the REST server's YAML and into the JWT test's gateway YAML, so
     * both sides work with one key.
     */
    private static final String SECRET = "test-shared-secret-of-at-least-32-bytes";

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static ImportAuthStub stub;
    private static JettyServer rest;
    private static int restPort;
    private static Path inbox;

    @BeforeClass
    public static void startRestImportServer() throws Exception {
        // Both import ids' url.1 and the REST archiveEndpoint's inboxPath point here, so every
        // accepted mail in every test is written into this one directory.
        inbox = tmp.newFolder("inbox").toPath();
        Properties auth = new Properties();
        auth.setProperty("host", "127.0.0.1");
        auth.setProperty("token", "storage-token");
        for (String id : new String[] {"acme", "archive@example.com"}) {
            auth.setProperty("import." + id + ".password", id + "-pw");
            auth.setProperty("import." + id + ".url.1", "file://" + inbox);
            auth.setProperty("import." + id + ".containers.1", id.startsWith("acme") ? "ACME" : "ARCHIVE");
        }
        stub = new ImportAuthStub(auth);
        stub.start();
        // freePort closes its probe socket before returning, so the port is only very likely still
        // free when Jetty binds it.
        restPort = freePort();
        Path yaml = tmp.newFolder().toPath().resolve("rest.yml");
        // The storage URL points at the import-auth server's port with the same token set above,
        // and this REST server lists itself as its only inbox backend (minBackends 1).
        Files.writeString(yaml, String.join("\n",
            "benno:",
            "  restServer: {hostUri: 'http://127.0.0.1', port: " + restPort + "}",
            "  jwt: {sharedSecret: " + SECRET + "}",
            "  inboxEndpoint:",
            "    secretHeaders: [X-BENNO-SECRET]",
            "    minBackends: 1",
            "    hostnames: ['127.0.0.1:" + restPort + "']",
            "    httpClient: {connectTimeoutInMs: 5000}",
            "    storageUrl: {endpoint: 'http://127.0.0.1:" + stub.getPort() + "/storageurl', token: storage-token}",
            "  archiveEndpoint: {inboxPath: " + inbox + ", basicAuth: {username: archive, password: archive-pw}}",
            "  tempFiles: {path: " + yaml.getParent() + "}",
            ""));
        // Loaded through the REST module's singleton handler; stopRestImportServer unsets it again
        // after all tests.
        Benno benno = ConfigurationHandler.getInstance(yaml).getConfig().getBenno();
        rest = new JettyServer();
        rest.configureHttpServer("127.0.0.1", restPort, benno);
        rest.startServer();
    }

    @AfterClass
    public static void stopRestImportServer() throws Exception {
        // The REST server is stopped before the import-auth server it was configured to query.
        rest.stopServer();
        stub.stop();
        ConfigurationHandler.unsetInstance();
    }

    @Test
    public void mailGoesWithJwtOfItsRecipientAndLandsInTheInbox() throws Exception {
        // No SMTP login, and the inbox URL names no import id; the check below expects the mail to
        // be filed under its recipient's import id.
        SMTPServer smtp = startGateway(false, "inboxUrl: 'http://127.0.0.1:" + restPort + "/rest/inbox', jwt: {sharedSecret: " + SECRET + "}");
        try {
            send(smtp, null, null, "jwt mail", "archive@example.com");
            // landed asserts that exactly one ":ARCHIVE.eml" file contains the subject.
            String stored = Files.readString(landed(":ARCHIVE.eml", "Subject: jwt mail"));
            assertTrue(stored.startsWith("X-BENNO-GW: ARCHIVE\r\n"));
            // a recipient that is no import id: the REST server refuses, the gateway answers 451
            assertEquals(451, sendFails(smtp, null, null, "unknown recipient", "nobody@example.com"));
        } finally {
            // Stopped in finally, so a failed assertion does not leave the gateway's port and
            // threads open for the next test.
            smtp.stop();
        }
    }

    @Test
    public void authPlainCredentialsGoAsBasicAndWrongOnesAreRefused() throws Exception {
        // Login required, and the import id acme is fixed in the URL, so the client's credentials
        // decide whether REST accepts the mail.
        SMTPServer smtp = startGateway(true, "inboxUrl: 'http://127.0.0.1:" + restPort + "/rest/inbox/acme'");
        try {
            // Two recipients still give one stored file, as the count below confirms.
            send(smtp, "acme", "acme-pw", "basic mail", "bob@example.com", "carol@example.com");
            assertTrue(Files.readString(landed(":ACME.eml", "Subject: basic mail")).startsWith("X-BENNO-GW: ACME\r\n"));
            // A wrong password passes the gateway but is refused by REST (451); with no login at
            // all the gateway refuses by itself with 530, since auth is on.
            assertEquals(451, sendFails(smtp, "acme", "wrong-pw", "wrong password", "bob@example.com"));
            assertEquals(530, sendFails(smtp, null, null, "no login", "bob@example.com"));
            // Neither refused attempt wrote a file, so only the first mail is present.
            assertEquals(1, count(":ACME.eml"));
        } finally {
            smtp.stop();
        }
    }

    @Test
    public void archiveDaemonArchivesWhatTheGatewayDelivered() throws Exception {
        // archived() later walks benno/BennoContainer/repo below this folder.
        Path base = tmp.newFolder("benno").toPath();
        // The inbox path is replaced before the shorter "/tmp/benno" prefix it begins with; the
        // other way round the first replace would also rewrite it. The secret file path is made
        // absolute so it resolves from the daemon's working directory.
        String xml = Files.readString(Path.of("../006_bennoarchive/example/benno.xml"))
            .replace("/tmp/benno/inbox", inbox.toString()).replace("/tmp/benno", base.toString())
            .replace("006_bennoarchive/example/archive.secret", new File("../006_bennoarchive/example/archive.secret").getAbsolutePath());
        Path config = Files.writeString(base.resolve("benno.xml"), xml);
        // The daemon gets the test's classpath, a fresh management port and a log file, which is
        // shown in the failure message below.
        ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), BennoArchive.class.getName(),
            "-c", config.toString(), "-p", String.valueOf(freePort()))
            .redirectErrorStream(true).redirectOutput(base.resolve("daemon.log").toFile());
        builder.environment().put("BENNO_SYSTEM_ARCHIVE_DIR", base.resolve("system").toString());
        Process daemon = builder.start();
        SMTPServer smtp = startGateway(true, "inboxUrl: 'http://127.0.0.1:" + restPort + "/rest/inbox/acme'");
        try {
            send(smtp, "acme", "acme-pw", "end to end", "bob@example.com");
            // One 60-second deadline; the loop ends only when a .gz in the repository holds the
            // subject and no ":ACME.eml" remains in the inbox.
            long until = System.currentTimeMillis() + 60000;
            // archived in the repo, and the inbox file removed once the mail is indexed too
            while (!archived("Subject: end to end") || count(":ACME.eml") != 0) {
                // Fails at once if the daemon has exited, not only at the deadline.
                assertTrue("not archived: " + Files.readString(base.resolve("daemon.log")),
                    daemon.isAlive() && System.currentTimeMillis() < until);
                Thread.sleep(500);
            }
        } finally {
            smtp.stop();
            // destroy is followed by a wait of up to 30 seconds for the process to end.
            daemon.destroy();
            daemon.waitFor(30, TimeUnit.SECONDS);
        }
    }

    /**
     * Each call writes a fresh smtp.yml in a new temp folder, with its own free port, two worker
     * threads and a loopback bind address.
     */
    private static SMTPServer startGateway(boolean auth, String restEndpoint) throws Exception {
        Path temp = tmp.newFolder().toPath();
        Path yaml = Files.writeString(temp.resolve("smtp.yml"), String.join("\n",
            "benno:",
            "  smtp:",
            "    server: {bindAddress: 127.0.0.1, hostname: localhost, port: " + freePort() + ", threads: 2, auth: " + auth + "}",
            "  tempFiles: {path: " + temp + "}",
            "  restEndpoint: {httpClient: {connectTimeoutInMs: 5000}, " + restEndpoint + "}",
            ""));
        // This is the SMTP module's own ConfigurationHandler, not the REST one imported above;
        // resetting it makes the builder read this YAML rather than a previous test's.
        de.brametor.mailarchive.bennoimport.smtp.config.ConfigurationHandler.unsetInstance();
        SMTPServer server = new SMTPServerBuilder().withConfigPath(yaml.toString()).build();
        server.start();
        return server;
    }

    /**
     * A null user sets mail.smtp.auth to false, so no AUTH is sent; otherwise only the PLAIN
     * mechanism is offered.
     */
    private static void send(SMTPServer smtp, String user, String password, String subject, String... to)
        throws MessagingException {
        Properties props = new Properties();
        props.setProperty("mail.smtp.host", "127.0.0.1");
        props.setProperty("mail.smtp.port", String.valueOf(smtp.getPort()));
        props.setProperty("mail.smtp.auth", String.valueOf(user != null));
        props.setProperty("mail.smtp.auth.mechanisms", "PLAIN");
        MimeMessage message = new MimeMessage(Session.getInstance(props));
        message.setFrom(new InternetAddress("alice@example.com"));
        for (String address : to) {
            message.addRecipient(Message.RecipientType.TO, new InternetAddress(address));
        }
        message.setSubject(subject);
        message.setText("Body of " + subject + ".");
        Transport.send(message, user, password);
    }

    /**
     * Returns the SMTP reply code of a refused send. The code comes either as an
     * SMTPSendFailedException or wrapped as the next exception of a MessagingException; any other
     * failure becomes an AssertionError.
     */
    private static int sendFails(SMTPServer smtp, String user, String password, String subject, String to) {
        try {
            send(smtp, user, password, subject, to);
        } catch (SMTPSendFailedException ex) {
            return ex.getReturnCode();
        } catch (MessagingException ex) {
            if (ex.getNextException() instanceof SMTPSendFailedException) {
                return ((SMTPSendFailedException) ex.getNextException()).getReturnCode();
            }
            throw new AssertionError(ex);
        }
        fail("mail was accepted: " + subject);
        // fail always throws; the return only satisfies the int result type.
        return 0;
    }

    private static Path landed(String suffix, String text) throws Exception {
        try (Stream<Path> files = Files.list(inbox)) {
            // A file that cannot be read counts as empty and so never matches.
            List<Path> found = files.filter(p -> p.toString().endsWith(suffix) && read(p).contains(text)).toList();
            assertEquals(suffix + " holding " + text, 1, found.size());
            return found.get(0);
        }
    }

    private static long count(String suffix) throws Exception {
        try (Stream<Path> files = Files.list(inbox)) {
            return files.filter(p -> p.toString().endsWith(suffix)).count();
        }
    }

    private static boolean archived(String text) throws Exception {
        // NoSuchFileException means the repository does not exist yet, and UncheckedIOException
        // comes from a failing walk; both count as not yet archived.
        try (Stream<Path> files = Files.walk(tmp.getRoot().toPath().resolve("benno/BennoContainer/repo"))) {
            return files.anyMatch(p -> p.toString().endsWith(".gz") && gunzip(p).contains(text));
        } catch (java.io.UncheckedIOException | java.nio.file.NoSuchFileException ex) {
            return false;
        }
    }

    private static String read(Path p) {
        try {
            return Files.readString(p);
        } catch (java.io.IOException ex) {
            return "";
        }
    }

    /**
     * An unreadable or broken gzip file counts as empty, so the polling loop simply tries again.
     */
    private static String gunzip(Path p) {
        try (GZIPInputStream in = new GZIPInputStream(Files.newInputStream(p))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (java.io.IOException ex) {
            return "";
        }
    }

    /**
     * Port 0 lets the system pick a free port; the socket is closed before the number is returned.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
