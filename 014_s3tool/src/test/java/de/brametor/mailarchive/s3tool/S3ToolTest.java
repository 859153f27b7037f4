/*
 * Checks each s3tool command against an S3-compatible server run by S3ProxyProcess, on mail the
 * archive daemon stored there. archiveMails prepares everything once: a PKCS12 key, the example
 * config rewritten to the proxy and temp directory with encryption added to the first gzip
 * container, two inbox mails, and the daemon run in a thread until both buckets hold the mails and
 * no plain local copies remain. It then stops the daemon through its management port and takes one
 * mail id from a key. Tests run the tool in this JVM through run, or in a child JVM through main
 * to see exit codes and log output. They share the buckets' contents, so order matters: test06 and
 * test07 recreate local copies, and test12 and test13 delete objects and buckets.
 */
package de.brametor.mailarchive.s3tool;

import de.brametor.mailarchive.storage.s3.S3ProxyProcess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.box.IBox;
import de.brametor.mailarchive.archive.box.MailDocumentId;
import de.brametor.mailarchive.bennoarchive.BennoArchive;
import de.brametor.mailarchive.mailfile.FSMailFile;
import de.brametor.mailarchive.s3tool.Config.Configuration;
import de.brametor.mailarchive.s3tool.Main.S3Tool;
import de.brametor.mailarchive.s3tool.Utils.CommandLineOptions;
import de.brametor.mailarchive.utils.ContainerTools;
import de.brametor.mailarchive.utils.PersistenceUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.PosixParser;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * Each s3tool command on two mails that the daemon archived into the example configuration's S3
 * containers (AWS backend with encryption, MinIO backend). Runs in name order: removals come last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class S3ToolTest {

    @ClassRule
    public static final TemporaryFolder TMP = new TemporaryFolder();

    /**
     * Pairs of a container name from the config and its bucket name; the first pair is the
     * encrypted one.
     */
    private static final String[][] CONTAINERS = {{"S3Container", "benno-aws"}, {"MinioContainer", "benno-minio"}};

    private static S3ProxyProcess s3proxy;
    private static AmazonS3 s3;
    private static File dir;
    private static String config;
    private static String mailId;

    @BeforeClass
    public static void archiveMails() throws Exception {
        dir = TMP.getRoot();
        // The proxy keeps its data in the temp folder "s3".
        s3proxy = new S3ProxyProcess(new File("../015_s3/example/s3proxy.conf"), TMP.newFolder("s3"));
        String keyStore = new File(dir, "box.p12").getPath();
        // keytool must exit with 0; the alias and both passwords here must match the encryption
        // block inserted below.
        assertEquals(0, new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-alias", "benno", "-keyalg", "RSA", "-dname", "CN=benno", "-storetype", "PKCS12", "-keystore", keyStore,
                "-storepass", "secret", "-keypass", "secret").inheritIO().start().waitFor());
        // replaceFirst adds the encryption block only after the first gzip compression element;
        // test07 expects that container to be S3Container.
        String xml = Files.readString(new File("../015_s3/example/benno-s3.xml").toPath())
                .replace("http://127.0.0.1:18085", s3proxy.endpoint)
                .replace("/tmp/benno-s3", dir.getPath())
                .replace("015_s3/example/archive.secret", new File("../015_s3/example/archive.secret").getAbsolutePath())
                .replaceFirst("<compression>gzip</compression>", "<compression>gzip</compression><encryption>"
                        + "<engine>AES/CBC/PKCS5Padding</engine><privateKeyFile>" + keyStore + "</privateKeyFile>"
                        + "<privateKeyFilePassword>secret</privateKeyFilePassword><keyAlias>benno</keyAlias>"
                        + "<keyPassword>secret</keyPassword></encryption>");
        config = new File(dir, "benno-s3.xml").getPath();
        Files.writeString(new File(config).toPath(), xml);
        new File(dir, "inbox").mkdirs();
        // Two mails that differ only in the subject and body number, with the envelope headers
        // first.
        for (int i = 1; i <= 2; i++) {
            Files.writeString(new File(dir, "inbox/mail" + i + ".eml").toPath(), "X-REAL-MAILFROM: alice@example.org\r\n"
                    + "X-REAL-RCPTTO: bob@example.org\r\nFrom: alice@example.org\r\nTo: bob@example.org\r\nSubject: Mail " + i
                    + "\r\nDate: Thu, 17 Dec 2026 07:00:00 +0000\r\n\r\nBody " + i + "\r\n");
        }
        // Probes a free port for the daemon's management socket.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // A daemon thread, so a daemon that is still running cannot keep the JVM alive.
        Thread daemon = new Thread(() -> {
            try {
                BennoArchive.main(new String[] {"-c", config, "-p", String.valueOf(port)});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        daemon.setDaemon(true);
        daemon.start();
        s3 = AmazonS3ClientBuilder.standard().withPathStyleAccessEnabled(true)
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(s3proxy.endpoint, "us-east-1"))
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("benno", "bennosecret"))).build();
        long deadline = System.currentTimeMillis() + 60000;
        for (String[] c : CONTAINERS) {
            // Per container, waits until the bucket exists, holds at least two objects, and no
            // plain hex-named file is left locally; one 60-second deadline covers both containers.
            while (!s3.doesBucketExistV2(c[1]) || keys(c[1]).size() < 2 || localMails(c[0]).length > 0) {
                assertTrue("mails not archived in " + c[1], System.currentTimeMillis() < deadline);
                Thread.sleep(500);
            }
        }
        // Sends "stop", then blocks on one read until the daemon answers or closes the connection.
        try (Socket management = new Socket("127.0.0.1", port)) {
            new PrintWriter(management.getOutputStream(), true).println("stop");
            management.getInputStream().read();
        }
        // The id is the last path segment of the first benno-minio key without ".gz"; test02 shows
        // the same id is found in S3Container too.
        String key = keys("benno-minio").get(0);
        mailId = key.substring(key.lastIndexOf('/') + 1).replace(".gz", "");
    }

    @AfterClass
    public static void stopS3Proxy() throws Exception {
        s3proxy.stop();
    }

    @Test
    public void test01Stats() throws Exception {
        // The expected size repeats the tool's arithmetic on doubles; two objects of 1024 bytes
        // give 2048 / 1024.0 / 1024.0 = 0.001953125.
        String out = run("", "-c", config, "-s");
        for (String[] c : CONTAINERS) {
            List<S3ObjectSummary> objects = s3.listObjectsV2(c[1]).getObjectSummaries();
            double megabytes = objects.stream().mapToLong(S3ObjectSummary::getSize).sum() / 1024.0 / 1024.0;
            assertTrue(out, out.contains("######### " + c[0] + " #########\nName : " + c[1] + "\nObjects : 2\nSize MB : "
                    + megabytes + "\n"));
        }
    }

    @Test
    public void test02PrintsMailById() throws Exception {
        for (String[] c : CONTAINERS) {
            // -C picks the container and -id the mail.
            String out = run("", "-c", config, "-C", c[0], "-id", mailId);
            assertTrue(out, out.contains("ID : " + mailId) && out.contains("X-REAL-MAILFROM: alice@example.org"));
        }
    }

    @Test
    public void test03QuietPrintsOnlyTheMail() throws Exception {
        // With -q in a child JVM, standard output starts with the raw mail, with no banner or INFO
        // lines.
        String out = main(dir, "-q", "-c", config, "-C", "S3Container", "-id", mailId);
        assertTrue(out, out.startsWith("X-REAL-MAILFROM: alice@example.org\r\n") && out.contains("\r\n\r\nBody "));
        assertFalse(out, out.contains("S3-Tool") || out.contains("INFO"));
    }

    @Test
    public void test04VerboseLogs() throws Exception {
        // -v turns on INFO logging, which shows the storage driver lookup.
        String out = main(dir, "-v", "-c", config, "-bc");
        assertTrue(out, out.contains("INFO  [main] BoxStorageEngine - Found storage driver: s3"));
    }

    @Test
    public void test05ListsObjects() throws Exception {
        // Every key in both buckets must appear in the listing.
        String out = run("", "-c", config, "-lo");
        for (String[] c : CONTAINERS) {
            for (String key : keys(c[1])) {
                assertTrue(out, out.contains("bucketName='" + c[1] + "', key='" + key + "'"));
            }
        }
    }

    @Test
    public void test06ListsLocalMails() throws Exception {
        for (String[] c : CONTAINERS) {
            // Local copies have to be recreated, since the daemon left none after its upload.
            leaveLocalMail(c[0]);
        }
        String out = run("", "-c", config, "-lm");
        for (String[] c : CONTAINERS) {
            // With one local copy per container, its path follows that container's header line.
            assertTrue(out, out.contains("######### " + c[0] + " #########\n" + localMails(c[0])[0].getPath() + "\n"));
        }
    }

    @Test
    public void test07UploadsLocalMailsCompressedAndEncrypted() throws Exception {
        MailDocumentId id = new MailDocumentId(mailId);
        // The local copy is written under duplicate number 1, so -u uploads it as box:hash
        // followed by "01".
        String uploadedId = id.getInternalBoxIndentifier() + ":" + id.getHashHex() + "01";
        for (String[] c : CONTAINERS) {
            leaveLocalMail(c[0]);
        }
        run("", "-c", config, "-u");
        for (String[] c : CONTAINERS) {
            assertEquals(0, localMails(c[0]).length);
            // Keys are the data directory without its leading slash, then the container, "repo",
            // the id and ".gz".
            String key = dir.getPath().substring(1) + "/" + c[0] + "/repo/" + uploadedId + ".gz";
            try (InputStream in = new GZIPInputStream(s3.getObject(c[1], key).getObjectContent())) {
                // ISO-8859-1 turns each byte into one character, so even ciphertext decodes; the
                // sender address is readable only where nothing was encrypted.
                boolean plain = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).contains("alice@example.org");
                // Plain text is expected exactly for benno-minio.
                assertEquals("encrypted only in " + CONTAINERS[0][0], c[1].equals("benno-minio"), plain);
            }
            String out = run("", "-c", config, "-C", c[0], "-id", uploadedId);
            assertTrue(out, out.contains("X-REAL-MAILFROM: alice@example.org"));
        }
    }

    @Test
    public void test08PrintsBucketConfig() throws Exception {
        String out = run("", "-c", config, "-bc");
        for (String[] c : CONTAINERS) {
            assertTrue(out, out.contains("######### " + c[0] + " #########\nBucket-Identifier: " + c[1] + "\n"));
        }
        // Both containers share the proxy endpoint and the us-east-1 region the client uses.
        assertTrue(out, out.contains("Endpoint: " + s3proxy.endpoint + "\nRegion: us-east-1\n"));
    }

    @Test
    public void test09Help() throws Exception {
        String out = main(dir, "-h");
        assertTrue(out, out.contains("usage: java -jar benno-s3-tool.jar") && out.contains("-rm  ") && out.contains("-lm  "));
    }

    @Test
    public void test10NoConfigFile() throws Exception {
        // An empty working directory with no -c leaves the tool no config to find, so it exits
        // with 99.
        String out = main(TMP.newFolder(), "-s");
        assertTrue(out, out.endsWith("No configfile found, exiting\nexit 99"));
    }

    @Test
    public void test11NoS3Container() throws Exception {
        File fsConfig = new File(dir, "benno-fs.xml");
        // Each s3 storage element becomes an fs driver and paths move under "/fs/", so the config
        // has no S3 container left.
        Files.writeString(fsConfig.toPath(), Files.readString(new File(config).toPath())
                .replaceAll("(?s)<storage driver=\"s3\">.*?</storage>", "<storage driver=\"fs\"><subdirs>3</subdirs><dirlength>2</dirlength></storage>")
                .replace(dir.getPath() + "/", dir.getPath() + "/fs/"));
        String out = main(dir, "-c", fsConfig.getPath(), "-s");
        assertTrue(out, out.endsWith("ERROR: No S3 containers found in benno.xml\nexit 1"));
    }

    @Test
    public void test12RemovesObjectAfterYes() throws Exception {
        for (String[] c : CONTAINERS) {
            String key = dir.getPath().substring(1) + "/" + c[0] + "/repo/" + mailId + ".gz";
            // Answering "no" keeps the object; "yes" removes it.
            assertTrue(run("no\n", "-c", config, "-C", c[0], "-id", mailId, "-rm").contains("ERROR: Could not remove object"));
            assertTrue(s3.doesObjectExist(c[1], key));
            assertTrue(run("yes\n", "-c", config, "-C", c[0], "-id", mailId, "-rm").contains("SUCCESS: Removed object"));
            assertFalse(s3.doesObjectExist(c[1], key));
        }
    }

    @Test
    public void test13RemovesBucketAfterYes() throws Exception {
        for (String[] c : CONTAINERS) {
            // -rm without -id removes the whole bucket once "yes" is answered.
            String out = run("yes\n", "-c", config, "-C", c[0], "-rm");
            assertTrue(out, out.contains("SUCCESS: Removed bucket from container: " + c[0]));
            assertFalse(s3.doesBucketExistV2(c[1]));
        }
    }

    /** Runs the tool's command in this JVM, with the given standard input; returns its standard output. */
    private static String run(String input, String... args) throws Exception {
        // The third argument, true, stops option parsing at the first non-option.
        CommandLine cmdl = new PosixParser().parse(CommandLineOptions.getCommandLineOptions(), args, true);
        PrintStream out = System.out;
        InputStream in = System.in;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // System.out and System.in are swapped and put back in finally, even if the tool throws.
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
        try {
            new S3Tool(cmdl, new Configuration(cmdl)).start();
        } finally {
            System.setOut(out);
            System.setIn(in);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    /**
     * Starts the tool's main class in its own JVM; returns its standard output, then its error
     * output, then "exit" and its exit code.
     */
    private static String main(File workDir, String... args) throws Exception {
        // A child JVM, so the tool's exit code and logging setup are its own.
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "de.brametor.mailarchive.s3tool.Main.Main"));
        command.addAll(List.of(args));
        File err = TMP.newFile();
        // Standard output is read to the end before waitFor, so a full pipe cannot block the
        // child; standard error goes to a file.
        Process process = new ProcessBuilder(command).directory(workDir).redirectError(err).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int exit = process.waitFor();
        // SLF4J notice lines are cut from the error output, so the checks on its end stay stable.
        return out + Files.readString(err.toPath()).replaceAll("SLF4J: .*\n", "") + "exit " + exit;
    }

    private static List<String> keys(String bucket) {
        List<String> keys = new ArrayList<>();
        // listObjectsV2 returns at most one page of keys (1000 by default), which is plenty for
        // two mails.
        s3.listObjectsV2(bucket).getObjectSummaries().forEach(o -> keys.add(o.getKey()));
        return keys;
    }

    /** Plain mail files (hex names) in the box directories of a container's repository. */
    private static File[] localMails(String container) {
        // listFiles returns null for a missing directory, which gives an empty array; only names
        // of 64 or more uppercase hex digits count as mails.
        File[] boxes = new File(dir, container + "/repo").listFiles(File::isDirectory);
        return boxes == null ? new File[0] : List.of(boxes).stream()
                .flatMap(b -> List.of(b.listFiles((d, n) -> n.matches("[0-9A-F]{64,}"))).stream()).toArray(File[]::new);
    }

    /** Writes the mail's plain local copy under duplicate number 1, as the archive does before an upload. */
    private static void leaveLocalMail(String container) throws Exception {
        Benno benno = new Benno(PersistenceUtil.readBennoConfig(new File(config)), true, null, null);
        MailDocumentId id = new MailDocumentId(mailId);
        // The box is looked up by the mail id's box identifier in the named container.
        IBox box = ContainerTools.getContainer(container, benno).getBox(id.getInternalBoxIndentifier());
        // The copy is written from the stored document under a new id with duplicate number 1.
        new FSMailFile(new MailDocumentId(id.getInternalBoxIndentifier(), id.getHashHex(), 1, ""))
                .createMailFile(box.getDocument(id), box, false);
    }
}
