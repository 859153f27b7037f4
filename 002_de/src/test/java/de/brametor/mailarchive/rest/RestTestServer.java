/*
 * Prepares and starts one REST server for the tests of this package. start wipes DIR, writes the
 * configuration, secret, licence and Jetty files into it, reserves a free port and fills the
 * archive through archiveMails. Only after that does it launch BennoRest.main on its own thread
 * and wait until the port accepts connections. Tests then send requests through request or get,
 * which carry Basic credentials built from SECRET, and look up archived mails by subject in IDS.
 * The static port doubles as the started flag, so later start calls return at once.
 */
package de.brametor.mailarchive.rest;

import static org.junit.Assert.assertTrue;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.IArchive;
import de.brametor.mailarchive.config.BennoConfig;
import de.brametor.mailarchive.config.DeleteMailCondition;
import de.brametor.mailarchive.mailservice.IMailService;
import de.brametor.mailarchive.utils.InitizalizationMail;
import de.brametor.mailarchive.utils.PersistenceUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.store.FSDirectory;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Builds an archive of the mails in src/test/resources/mails and the initialization mail through
 * the core's own classes (a writable Benno and its inbox service), then starts BennoRest.main over it on a free 127.0.0.1
 * port. Started once per test JVM; the server ends with it.
 */
final class RestTestServer {

    /**
     * Written to rest.secret for the server and sent by request as the password of user benno2, so
     * both sides use this one value.
     */
    static final String SECRET = "test-secret-1234";
    static final File DIR = new File("target/rest-it").getAbsoluteFile();
    static final File LOG = new File(DIR, "bennorest.log");
    /**
     * Maps the Subject header to the archive id of each indexed mail; archiveMails fills it once,
     * after the archive is closed.
     */
    static final Map<String, String> IDS = new HashMap<>();
    /**
     * Zero until start has picked a port; any other value makes start return without doing
     * anything.
     */
    static int port;

    private RestTestServer() {
    }

    static synchronized void start() throws Exception {
        if (port != 0) {
            return;
        }
        FileUtils.deleteDirectory(DIR);
        new File(DIR, "inbox").mkdirs();
        String config = resource("benno-test.xml").replace("@DIR@", DIR.getPath());
        File configFile = write("benno.xml", config);
        write("rest.secret", SECRET + "\n");
        write("benno.lic", "no licence key\n");
        // Binding port 0 lets the system pick a free port; the socket is closed at once so Jetty
        // can bind the same number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The example Jetty file is copied with its port 21080 replaced by the chosen one.
        write("jetty.xml", Files.readString(new File("example/jetty.xml").toPath()).replace("21080", Integer.toString(port)));
        archiveMails(configFile);

        System.setProperty("log4j.configurationFile", new File("src/test/resources/log4j2-test-rest.xml").getAbsolutePath());
        Thread rest = new Thread(() -> {
            try {
                BennoRest.main(new String[] {"-c", configFile.getPath(), "-l", new File(DIR, "benno.lic").getPath()});
            } catch (Exception ex) {
                // Runnable cannot throw checked exceptions, so a failing main is rethrown
                // unchecked; that ends only this thread, the port never opens and start fails
                // after its timeout.
                throw new RuntimeException(ex);
            }
        }, "bennorest");
        // A daemon thread does not keep the JVM alive, so the server goes away when the test run
        // ends.
        rest.setDaemon(true);
        rest.start();
        long until = System.currentTimeMillis() + 60000;
        while (true) {
            // Tries to connect every 200 ms: the first successful connection returns from start,
            // and after 60 seconds without one the assertion fails.
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException ex) {
                assertTrue("BennoRest did not open port " + port, System.currentTimeMillis() < until);
                Thread.sleep(200);
            }
        }
    }

    /**
     * Runs the archive's inbox service until the mails are archived and committed to the index,
     * then closes the archive and reads the mail ids (by subject) from the index.
     */
    private static void archiveMails(File configFile) throws Exception {
        BennoConfig config = PersistenceUtil.readBennoConfig(configFile);
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("/spring/applicationContext.xml");
        context.getBeanFactory().registerSingleton("deleteMailCondition", DeleteMailCondition.ALL);
        List<IMailService> services = new ArrayList<>();
        // The lambda receives the mail services, records each one in services and returns it
        // unchanged, so the test can start and stop them below.
        Benno benno = new Benno(config, false, service -> {
            services.add(service);
            return service;
        }, context);
        for (String mail : new String[] {"plain.eml", "attach.eml", "third.eml"}) {
            write("inbox/" + mail, resource("mails/" + mail));
        }
        InitizalizationMail.createInitializationMailMessage(benno);
        services.forEach(IMailService::start);
        File index = new File(DIR, "BennoContainer/index");
        long until = System.currentTimeMillis() + 60000;
        // Four documents means the three inbox mails plus the initialization mail. The index is
        // reopened every 500 ms for up to 60 seconds.
        while (documents(index) < 4) {
            assertTrue("mails not archived", System.currentTimeMillis() < until);
            Thread.sleep(500);
        }
        // Services are stopped and every archive is closed before the reader opens, so the ids
        // come from the finished index.
        services.forEach(IMailService::stop);
        for (IArchive archive : benno.getArchives()) {
            archive.close();
        }
        try (IndexReader reader = IndexReader.open(FSDirectory.open(index))) {
            for (int i = 0; i < reader.maxDoc(); i++) {
                Document document = reader.document(i);
                IDS.put(document.get("Subject"), document.get("id"));
            }
        }
    }

    /**
     * Number of live documents, or 0 while the index cannot be opened, for example before anything
     * has been committed to it.
     */
    private static int documents(File index) {
        try (IndexReader reader = IndexReader.open(FSDirectory.open(index))) {
            return reader.numDocs();
        } catch (IOException ex) {
            return 0;
        }
    }

    private static String resource(String name) throws IOException {
        try (InputStream in = RestTestServer.class.getResourceAsStream("/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static File write(String name, String content) throws IOException {
        File file = new File(DIR, name);
        Files.writeString(file.toPath(), content);
        return file;
    }

    /**
     * Each client gets its own CookieManager, so cookies set by the server are reused by later
     * requests of that client only.
     */
    static HttpClient client() {
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    }

    /**
     * Appends the path and query to the local server URL and adds benno2 and SECRET as
     * Base64-encoded Basic credentials.
     */
    static HttpRequest.Builder request(String pathAndQuery) {
        String auth = Base64.getEncoder().encodeToString(("benno2:" + SECRET).getBytes(StandardCharsets.UTF_8));
        return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + pathAndQuery)).header("Authorization", "Basic " + auth);
    }

    static HttpResponse<String> get(HttpClient client, String pathAndQuery) throws Exception {
        return client.send(request(pathAndQuery).build(), HttpResponse.BodyHandlers.ofString());
    }

    static String log() throws IOException {
        return Files.readString(LOG.toPath());
    }
}
