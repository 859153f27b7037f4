/*
 * Starts the input module's SmtpServer in a child JVM with the given arguments and a properties
 * file, waits until its port accepts connections, then speaks SMTP to it, once by raw socket and
 * once through a JavaMail transport. Each test checks the .eml files written to its import
 * directory. port is instance state that must be set before start, which polls it; the @After hook
 * destroys the process that start created.
 */
package de.brametor.mailarchive.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.mail.smtp.SMTPSendFailedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.mail.AuthenticationFailedException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs SmtpServer as its start command does, in a process of its own, and sends mail to it with a
 * JavaMail client.
 */
public class SmtpServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Created by start and destroyed by stopServer after each test.
     */
    private Process server;
    /**
     * Must be set before start, which polls this port to detect startup, and before send, which
     * connects to it.
     */
    private int port;

    @After
    public void stopServer() throws Exception {
        // After destroy, waits up to 30 seconds for the process to end.
        server.destroy();
        server.waitFor(30, TimeUnit.SECONDS);
    }

    @Test
    public void mailLandsInTheDirectoryWithEnvelopeHeaders() throws Exception {
        Path inbox = tmp.newFolder("inbox").toPath();
        // Passed by -p; start and send use this value, not the one in the file.
        port = freePort();
        // the properties name another port and directory: -p and -d override them
        Path config = tmp.newFile("smtp.properties").toPath();
        Files.writeString(config, "port=1\nimport_directory=/nonexistent\nbind_address=127.0.0.1\nkeystore_pass=\nkey_pass=\n");
        start("-c", config.toString(), "-d", inbox.toString(), "-p", String.valueOf(port));
        // a session that ends without DATA leaves no mail
        try (Socket socket = new Socket("127.0.0.1", port);
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
             PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
            // Reads the greeting; each command's single reply line is read before the next
            // command, so the dialogue stays in step.
            in.readLine();
            for (String line : new String[] {"HELO test", "MAIL FROM:<alice@example.com>", "RCPT TO:<bob@example.com>",
                    "RCPT TO:<carol@example.com>", "QUIT"}) {
                // Lines end in an explicit CRLF, since println would use the platform line
                // separator.
                out.print(line + "\r\n");
                out.flush();
                in.readLine();
            }
        }
        // The real mail; only this one should produce a file.
        send(null, null, "two recipients", "bob@example.com", "carol@example.com");
        List<Path> files = waitForMail(inbox);
        assertEquals(1, files.size());
        // The stored name is "smtp-" followed by digits and ".eml".
        assertTrue(files.get(0).getFileName().toString().matches("smtp-\\d+\\.eml"));
        String mail = Files.readString(files.get(0));
        // The envelope comes first: the sender, then one X-REAL-RCPTTO per RCPT in order, all
        // before the message's own headers.
        assertTrue(mail, mail.startsWith("X-REAL-MAILFROM: alice@example.com\r\n"
            + "X-REAL-RCPTTO: bob@example.com\r\nX-REAL-RCPTTO: carol@example.com\r\n"));
        assertTrue(mail.contains("Subject: two recipients"));
    }

    @Test
    public void loginIsRequiredWithAuthSettings() throws Exception {
        Path inbox = tmp.newFolder("inbox").toPath();
        port = freePort();
        Path config = tmp.newFile("smtp.properties").toPath();
        // Here port and directory come from the properties file alone; auth_user and auth_pass
        // make login required.
        Files.writeString(config, "port=" + port + "\nimport_directory=" + inbox + "\nbind_address=127.0.0.1\nauth_user=smtpuser\n"
            + "auth_pass=smtp-secret\nkeystore_pass=\nkey_pass=\n");
        start("-c", config.toString());
        try {
            send(null, null, "no login", "bob@example.com");
            fail("accepted without login");
        } catch (SMTPSendFailedException ex) {
            // 530: sending without a login is refused.
            assertEquals(530, ex.getReturnCode());
        }
        try {
            send("smtpuser", "wrong", "wrong password", "bob@example.com");
            fail("accepted with a wrong password");
        } catch (AuthenticationFailedException ex) {
            // 535
        }
        // The user name differs in case from auth_user and is still accepted.
        send("SmtpUser", "smtp-secret", "logged in", "bob@example.com");
        List<Path> files = waitForMail(inbox);
        assertTrue(Files.readString(files.get(0)).contains("Subject: logged in"));
        // The refused attempts left no file behind.
        assertEquals(1, Files.list(inbox).count());
    }

    /**
     * The child uses the test's classpath; its port is polled every 200 ms for up to 30 seconds,
     * failing early if the process has exited.
     */
    private void start(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), SmtpServer.class.getName()));
        command.addAll(List.of(args));
        server = new ProcessBuilder(command).redirectErrorStream(true)
            .redirectOutput(tmp.newFile("server.log")).start();
        long until = System.currentTimeMillis() + 30000;
        while (true) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException ex) {
                assertTrue("server did not start", server.isAlive() && System.currentTimeMillis() < until);
                Thread.sleep(200);
            }
        }
    }

    private void send(String user, String password, String subject, String... to) throws MessagingException {
        Properties props = new Properties();
        props.setProperty("mail.smtp.host", "127.0.0.1");
        props.setProperty("mail.smtp.port", String.valueOf(port));
        props.setProperty("mail.smtp.auth", String.valueOf(user != null));
        Session session = Session.getInstance(props);
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress("alice@example.com"));
        for (String address : to) {
            message.addRecipient(Message.RecipientType.TO, new InternetAddress(address));
        }
        message.setSubject(subject);
        message.setText("Body of " + subject + ".");
        // An explicit connect with the user makes a wrong password fail at login with
        // AuthenticationFailedException, before any message is sent.
        Transport transport = session.getTransport("smtp");
        transport.connect(user, password);
        try {
            transport.sendMessage(message, message.getAllRecipients());
        } finally {
            transport.close();
        }
    }

    /** The .eml files once the temp file is renamed; the server renames it after its 250. */
    private static List<Path> waitForMail(Path inbox) throws Exception {
        // Returns as soon as any .eml appears; after 10 seconds it asserts exactly one file, which
        // fails when none arrived.
        long until = System.currentTimeMillis() + 10000;
        while (true) {
            try (Stream<Path> list = Files.list(inbox)) {
                List<Path> files = list.filter(p -> p.toString().endsWith(".eml")).collect(Collectors.toList());
                if (!files.isEmpty() || System.currentTimeMillis() > until) {
                    assertEquals(1, files.size());
                    return files;
                }
            }
            Thread.sleep(100);
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
