/*
 * Runs the archive daemon end to end against a local S3Proxy and checks that one inbox mail
 * reaches both buckets and can be read back. Before each test a fresh proxy is started, and it is
 * stopped after the test. The example Benno config is rewritten to point at that proxy and at the
 * temporary folder, and one mail is written to the inbox. BennoArchive.main then runs on a
 * background thread with a free management port. The test polls both buckets, sends "stop" over
 * the management socket, and reads each stored object back through its container to check the
 * subject and body.
 */
package de.brametor.mailarchive.storage.s3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.box.MailDocumentId;
import de.brametor.mailarchive.bennoarchive.BennoArchive;
import de.brametor.mailarchive.utils.ContainerTools;
import de.brametor.mailarchive.utils.PersistenceUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The daemon, started with the example configuration, archives a mail from its inbox into the
 * buckets of both S3 containers (AWS and MinIO backend).
 */
public class S3ArchiveTest {

    /**
     * The temporary root holds the rewritten config, the inbox, the container repositories and the
     * proxy's data, and JUnit deletes it after each test.
     */
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    private S3ProxyProcess s3proxy;

    @Before
    public void startS3Proxy() throws Exception {
        // The constructor returns only once the proxy accepts connections, and throws after 60
        // seconds otherwise.
        s3proxy = new S3ProxyProcess(new File("example/s3proxy.conf"), tmp.newFolder("s3proxy"));
    }

    @After
    public void stopS3Proxy() throws Exception {
        s3proxy.stop();
    }

    @Test
    public void daemonArchivesMailIntoS3() throws Exception {
        File dir = tmp.getRoot();
        int port;
        // Port 0 makes the system pick a free port, and the socket is closed at once so the daemon
        // can bind that port as its management port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String endpoint = s3proxy.endpoint;
        // The config is retargeted in three ways: the example endpoint becomes the proxy's real
        // endpoint, /tmp/benno-s3 becomes the temporary root, and the secret's path from the
        // example becomes the absolute path of example/archive.secret under the working directory.
        String xml = Files.readString(new File("example/benno-s3.xml").toPath())
                .replace("http://127.0.0.1:18085", endpoint)
                .replace("/tmp/benno-s3", dir.getPath())
                .replace("015_s3/example/archive.secret", new File("example/archive.secret").getAbsolutePath());
        File config = new File(dir, "benno.xml");
        Files.writeString(config.toPath(), xml);
        new File(dir, "inbox").mkdirs();
        // The X-REAL-MAILFROM and X-REAL-RCPTTO headers come before the normal headers, and lines
        // end in CRLF. The subject and the body text are what the final assertions search for.
        Files.writeString(new File(dir, "inbox/mail.eml").toPath(),
                "X-REAL-MAILFROM: alice@example.org\r\nX-REAL-RCPTTO: bob@example.org\r\nFrom: alice@example.org\r\n"
                        + "To: bob@example.org\r\nSubject: S3 test\r\nDate: Thu, 17 Dec 2026 07:00:00 +0000\r\n\r\nStored in S3.\r\n");

        // main keeps running until "stop" arrives. A failure inside it ends only this thread, so
        // the test then fails through the polling deadline.
        Thread daemon = new Thread(() -> {
            try {
                BennoArchive.main(new String[] {"-c", config.getPath(), "-p", String.valueOf(port)});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        daemon.setDaemon(true);
        daemon.start();

        AmazonS3 s3 = AmazonS3ClientBuilder.standard().withPathStyleAccessEnabled(true)
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, "us-east-1"))
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("benno", "bennosecret"))).build();
        // Each pair holds the container name, which is also the subdirectory of the temporary root
        // whose repo is watched, and that container's bucket.
        String[][] containers = {{"S3Container", "benno-aws"}, {"MinioContainer", "benno-minio"}};
        String[] keys = new String[2];
        // One 60 second deadline covers both containers together, not each one separately.
        long deadline = System.currentTimeMillis() + 60000;
        for (int i = 0; i < 2; i++) {
            // A container counts as done only when its bucket holds an object and its local repo
            // holds no hex-named mail file.
            while (keys[i] == null || localMails(new File(dir, containers[i][0] + "/repo")) > 0) {
                assertTrue("mail not archived in " + containers[i][1], System.currentTimeMillis() < deadline);
                Thread.sleep(500);
                // The bucket may not exist yet, and the key stays null until the first object
                // appears. Only the first listed key is kept.
                if (s3.doesBucketExistV2(containers[i][1])) {
                    List<S3ObjectSummary> objects = s3.listObjectsV2(containers[i][1]).getObjectSummaries();
                    keys[i] = objects.isEmpty() ? null : objects.get(0).getKey();
                }
            }
        }

        // The PrintWriter flushes on println, so "stop" is sent at once, and the daemon's answer
        // is expected to be the line "Goodbye!".
        try (Socket management = new Socket("127.0.0.1", port);
             PrintWriter out = new PrintWriter(management.getOutputStream(), true);
             BufferedReader in = new BufferedReader(new InputStreamReader(management.getInputStream(), StandardCharsets.UTF_8))) {
            out.println("stop");
            assertEquals("Goodbye!", in.readLine());
        }

        // The archive is opened again from the same config after the daemon has stopped, so reads
        // go through a separate Benno instance.
        Benno benno = new Benno(PersistenceUtil.readBennoConfig(config), true, null, null);
        for (int i = 0; i < 2; i++) {
            // Object keys mirror the local path without its leading slash. For example, root
            // /tmp/junit1 gives the prefix "tmp/junit1/S3Container/repo/".
            assertTrue(keys[i], keys[i].startsWith(dir.getPath().substring(1) + "/" + containers[i][0] + "/repo/"));
            // The document id is the last key segment with ".gz" removed. For example,
            // ".../repo/x/ABC.gz" gives "ABC".
            MailDocumentId id = new MailDocumentId(keys[i].substring(keys[i].lastIndexOf('/') + 1).replace(".gz", ""));
            String mail = new String(ContainerTools.getContainer(containers[i][0], benno)
                    .getBox(id.getInternalBoxIndentifier()).getDocument(id).getMailData(), StandardCharsets.UTF_8);
            assertTrue(mail, mail.contains("Subject: S3 test") && mail.contains("Stored in S3."));
        }
    }

    /** Plain mail files (hex names) left in the box directories of a repository. */
    private static long localMails(File repo) throws Exception {
        // The stream is closed by the try block because Files.walk holds directories open. The
        // match covers the whole name, so a compressed "ABC….gz" file is not counted.
        try (var files = Files.walk(repo.toPath())) {
            return files.filter(p -> p.getFileName().toString().matches("[0-9A-F]{64,}")).count();
        }
    }
}
