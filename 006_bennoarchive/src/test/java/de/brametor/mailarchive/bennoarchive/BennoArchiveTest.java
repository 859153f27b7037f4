/*
 * Starts the archive daemon in a separate JVM on a rewritten copy of the example configuration and
 * tests it from the outside. Mail files are moved into watched inboxes. Results are read back from
 * the gzipped repository files, the journal, the Lucene index, the daemon log and management-port
 * sessions. Most helpers poll against a deadline, since the daemon works asynchronously.
 */
package de.brametor.mailarchive.bennoarchive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Runs the daemon as its start command does, on a configuration in a temporary folder, and
 * drives it through its inbox and its management port. The management test runs last: "stop
 * services" closes the containers' index writers, and "start services" does not open them again.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BennoArchiveTest {

    /**
     * Shared by all tests: paths under one temporary base, the management port and the daemon
     * process, all set once in startDaemon.
     */
    private static Path base;
    private static Path inbox;
    private static Path bennoInbox;
    private static Path config;
    private static int port;
    private static Process daemon;

    @BeforeClass
    public static void startDaemon() throws Exception {
        base = Files.createTempDirectory("bennoarchive");
        inbox = Files.createDirectories(base.resolve("inbox"));
        bennoInbox = Files.createDirectories(base.resolve("bennoinbox"));
        Files.write(base.resolve("archive.secret"), "archivepassword\n".getBytes(StandardCharsets.UTF_8));
        // Each replace redirects the example configuration. The fixed base path and the secret
        // file move under the temporary base, and the index gets an indexCommitTimeout of 1 so
        // hits show up soon. The archive refuses mail from one domain, and a second watcher on
        // bennoInbox reads the Benno mail-file format with the X- headers as envelope fields.
        String xml = new String(Files.readAllBytes(new File("example/benno.xml").toPath()), StandardCharsets.UTF_8)
                .replace("/tmp/benno", base.toString())
                .replace("006_bennoarchive/example/archive.secret", base.resolve("archive.secret").toString())
                .replace("<directory>" + base + "/BennoContainer/index</directory>",
                        "<directory>" + base + "/BennoContainer/index</directory><indexCommitTimeout>1</indexCommitTimeout>")
                .replace("<identifier>BennoArchive</identifier>", "<identifier>BennoArchive</identifier>"
                        + "<conditions><not><domain>refused.example</domain></not></conditions>")
                .replace("</archive>", "<directorywatcher directory=\"" + bennoInbox + "\" pattern=\".*\\.eml\"><bennomailfile>"
                        + "<senderheaders><name>X-REAL-MAILFROM</name></senderheaders>"
                        + "<recipientheaders><name>X-REAL-RCPTTO</name></recipientheaders>"
                        + "<secretheaders><name>X-BENNO-GW</name></secretheaders></bennomailfile></directorywatcher></archive>");
        config = Files.write(base.resolve("benno.xml"), xml.getBytes(StandardCharsets.UTF_8));
        // Binding port 0 lets the system pick a free port; the socket is closed right away so the
        // daemon can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        daemon = java(BennoArchive.class.getName(), "-c", config.toString(), "-p", String.valueOf(port))
                .redirectOutput(base.resolve("daemon.log").toFile()).start();
        // Polls help for up to 60 seconds; the assertion fails early if the daemon dies, with the
        // daemon's log in the message.
        long until = System.currentTimeMillis() + 60000;
        while (!management("help").contains("list archives")) {
            assertTrue("management port did not open: " + log(), System.currentTimeMillis() < until && daemon.isAlive());
            Thread.sleep(500);
        }
    }

    @AfterClass
    public static void stopDaemon() throws Exception {
        // Asks for a clean stop through the management port and kills the process only if it has
        // not exited after 30 seconds.
        if (daemon.isAlive()) {
            management("stop");
            if (!daemon.waitFor(30, TimeUnit.SECONDS)) {
                daemon.destroyForcibly();
            }
        }
    }

    /**
     * Uses the test's own java binary and class path so the child sees the same classes; stderr is
     * merged into stdout, and BENNO_SYSTEM_ARCHIVE_DIR points under the temporary base.
     */
    private static ProcessBuilder java(String... args) {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("BENNO_SYSTEM_ARCHIVE_DIR", base.resolve("system").toString());
        return builder;
    }

    private static String log() throws IOException {
        return new String(Files.readAllBytes(base.resolve("daemon.log")), StandardCharsets.UTF_8);
    }

    /**
     * Sends the lines of one management session and returns all that the daemon answers until it
     * closes the session or stops answering.
     */
    private static String management(String... lines) throws IOException {
        StringBuilder answer = new StringBuilder();
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // Without a read timeout, a session the daemon keeps open would block readLine
            // forever; the timeout throws, and the catch keeps what was read so far.
            socket.setSoTimeout(2000);
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            for (String line : lines) {
                out.println(line);
            }
            String read;
            while ((read = in.readLine()) != null) {
                answer.append(read).append('\n');
            }
        } catch (IOException ex) {
            // a read timeout ends an open session
        }
        return answer.toString();
    }

    /**
     * The envelope headers repeat From and To; the Message-ID is the subject with spaces turned
     * into dots, so each test mail carries its own id.
     */
    private static String mail(String from, String to, String subject, String body) {
        return "X-REAL-MAILFROM: " + from + "\r\nX-REAL-RCPTTO: " + to + "\r\nFrom: " + from + "\r\nTo: " + to
                + "\r\nSubject: " + subject + "\r\nDate: Mon, 14 Dec 2026 10:00:00 +0100\r\n"
                + "Message-ID: <" + subject.replace(' ', '.') + "@example.com>\r\n\r\n" + body + "\r\n";
    }

    private static void drop(String name, String content) throws IOException {
        drop(inbox, name, content);
    }

    /**
     * Writes under the base first and then moves the finished file into the watched folder, so the
     * watcher does not see the file while it is still being written.
     */
    private static void drop(Path directory, String name, String content) throws IOException {
        Path tmp = base.resolve(name + ".part");
        Files.write(tmp, content.getBytes(StandardCharsets.UTF_8));
        Files.move(tmp, directory.resolve(name));
    }

    private static List<Path> waitForInbox(java.util.function.Predicate<List<Path>> done) throws Exception {
        return waitFor(inbox, done);
    }

    /**
     * Returns the listing once the predicate holds or after 60 seconds, whichever comes first; it
     * does not fail on timeout, so callers assert on what it returns.
     */
    private static List<Path> waitFor(Path directory, java.util.function.Predicate<List<Path>> done) throws Exception {
        long until = System.currentTimeMillis() + 60000;
        while (true) {
            List<Path> files;
            try (Stream<Path> list = Files.list(directory)) {
                files = list.collect(Collectors.toList());
            }
            if (done.test(files) || System.currentTimeMillis() > until) {
                return files;
            }
            Thread.sleep(500);
        }
    }

    /**
     * The id of the stored mail that holds the text: year box, then the hash as the repo folders
     * and the file name spell it.
     */
    private static String storedId(String text) throws IOException {
        Path repo = base.resolve("BennoContainer/repo");
        try (Stream<Path> walk = Files.walk(repo)) {
            // Takes the first .gz whose decompressed text contains the text; get() throws if no
            // file does.
            Path file = walk.filter(p -> p.toString().endsWith(".gz") && readGz(p).contains(text)).findFirst().get();
            Path relative = repo.relativize(file);
            // The first path element is the box, and the remaining elements are concatenated with
            // .gz removed: box/AB/CD/EF12.gz gives box:ABCDEF12.
            StringBuilder id = new StringBuilder(relative.getName(0) + ":");
            for (int i = 1; i < relative.getNameCount(); i++) {
                id.append(relative.getName(i).toString().replace(".gz", ""));
            }
            return id.toString();
        }
    }

    private static boolean stored(String text) throws IOException {
        try (Stream<Path> walk = Files.walk(base.resolve("BennoContainer/repo"))) {
            return walk.anyMatch(p -> p.toString().endsWith(".gz") && readGz(p).contains(text));
        }
    }

    /**
     * An unreadable file counts as empty text, so polls and predicates keep going instead of
     * throwing.
     */
    private static String readText(Path p) {
        try {
            return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            return "";
        }
    }

    private static String readGz(Path p) {
        try (GZIPInputStream in = new GZIPInputStream(Files.newInputStream(p))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            return "";
        }
    }

    /**
     * Concatenates every current.journal under the repository so a test can search all of them at
     * once.
     */
    private static String journal() throws IOException {
        try (Stream<Path> walk = Files.walk(base.resolve("BennoContainer/repo"))) {
            StringBuilder text = new StringBuilder();
            for (Path p : walk.filter(p -> p.toString().endsWith("current.journal")).collect(Collectors.toList())) {
                text.append(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
            }
            return text.toString();
        }
    }

    /**
     * Opens a fresh reader on each call so commits made since the last call are seen; only 10
     * documents are fetched, but totalHits counts every match.
     */
    private static int hits(String field, String term) throws IOException {
        try (IndexReader reader = IndexReader.open(FSDirectory.open(base.resolve("BennoContainer/index").toFile()));
             IndexSearcher searcher = new IndexSearcher(reader)) {
            return searcher.search(new TermQuery(new Term(field, term)), 10).totalHits;
        }
    }

    /**
     * Polls for up to 30 seconds and then asserts, so a count that never settles fails with the
     * field and term named.
     */
    private static void waitForHits(String field, String term, int expected) throws Exception {
        long until = System.currentTimeMillis() + 30000;
        while (hits(field, term) != expected && System.currentTimeMillis() < until) {
            Thread.sleep(500);
        }
        assertEquals(field + ":" + term, expected, hits(field, term));
    }

    @Test
    public void archivesMailIntoBoxJournalAndIndex() throws Exception {
        drop("zebra.eml", mail("alice@example.com", "bob@example.org", "Zebra report", "The zebrafish count rose."));
        // The file vanishing from the inbox is taken as the sign that the daemon has picked the
        // mail up.
        waitForInbox(files -> files.stream().noneMatch(p -> p.getFileName().toString().startsWith("zebra")));

        String id = storedId("The zebrafish count rose.");
        // Four digits, a colon and 66 uppercase hex characters, the shape storedId builds from the
        // folder layout.
        assertTrue(id, id.matches("\\d{4}:[0-9A-F]{66}"));
        assertTrue(journal(), journal().contains("ARCHIVED   \"" + id + "\""));
        // The index lags behind the repository, so the text hit is polled; the sender and id
        // checks after it then read the same commit.
        waitForHits("Text", "zebrafish", 1);
        assertEquals(1, hits("Sender", "alice@example.com"));
        assertEquals(1, hits("id", id));
    }

    @Test
    public void brokenAndRefusedMailIsNotArchived() throws Exception {
        drop("refused.eml", mail("eve@refused.example", "bob@example.org", "Refused", "Nothing to keep."));
        // This file is expected to be rejected by the bennoInbox watcher and left there as
        // broken-….err, which the next lines wait for.
        drop(bennoInbox, "broken.eml", "Sender a@example.com\r\n===== Hash: 00\r\nSubject: broken\r\n\r\nbody\r\n");
        List<Path> left = waitFor(bennoInbox, files -> files.stream().anyMatch(p -> p.toString().endsWith(".err")));
        assertTrue(left.toString(), left.stream().anyMatch(p -> p.getFileName().toString().startsWith("broken-")
                && p.toString().endsWith(".err")));
        // The refused mail leaves no error file, so the log line is what is awaited; the predicate
        // ignores the listing itself.
        waitForInbox(files -> readText(base.resolve("daemon.log")).contains("does not match criteria"));
        assertTrue(log(), log().contains("does not match criteria"));
        assertFalse(stored("Nothing to keep."));
        assertEquals(0, hits("Sender", "eve@refused.example"));
    }

    @Test
    public void managementCommandsAnswer() throws Exception {
        assertTrue(management("help", "quit").contains("stop services"));
        assertTrue(management("show info", "quit").contains("ImportPattern: " + inbox));
        assertTrue(management("list archives", "quit").contains("BennoArchive ContainerArchive: running"));
        assertTrue(management("list files", "quit").contains(inbox + " : "));
        assertTrue(management("unknown", "quit").contains("Unknown command \"unknown\""));
        // The status may still be changing when the answer is written, so either the transitional
        // or the final state is accepted.
        assertTrue(management("stop services", "quit").matches("(?s).*: (stopping|stopped)\n.*"));
        assertTrue(management("start services", "quit").matches("(?s).*: (starting|running)\n.*"));
    }

    @Test
    public void delindexRemovesMailFromIndexAndJournalsIt() throws Exception {
        drop("delete.eml", mail("carol@example.com", "dave@example.org", "Remove me", "The wombat census."));
        waitForHits("Text", "wombat", 1);
        String id = storedId("The wombat census.");

        // A wrong management password must not produce the OK line.
        assertFalse(management("delindex", "wrongpassword", id, "BennoContainer").contains("OK:"));
        String answer = management("delindex", "archivepassword", id, "BennoContainer");
        assertTrue(answer, answer.contains("OK: Mail reserved for delete from index: BennoContainer/" + id));
        waitForHits("Text", "wombat", 0);
        // the lookup's index reader is closed again: the daemon holds no index file but its lock
        long until = System.currentTimeMillis() + 30000;
        // The reader closes asynchronously, so the descriptor count is polled for up to 30 seconds
        // before the assertion.
        while (openIndexFiles() > 0 && System.currentTimeMillis() < until) {
            Thread.sleep(500);
        }
        assertEquals(0, openIndexFiles());
        assertTrue(journal(), journal().contains("INDEXDELETE  \"" + id + "\""));
        // the removal log, which a restart reads back, stands in the index directory
        try (Stream<Path> list = Files.list(base.resolve("BennoContainer/index"))) {
            assertTrue(list.filter(p -> p.toString().endsWith("delete.tmp") || p.toString().endsWith(".remove"))
                    .anyMatch(p -> readText(p).contains(id)));
        }
    }

    /**
     * Counts the daemon's open descriptors, read through Linux /proc, that point into the index
     * directory, leaving out the write lock held by the writer.
     */
    private static long openIndexFiles() throws IOException {
        try (Stream<Path> fds = Files.list(Path.of("/proc/" + daemon.pid() + "/fd"))) {
            return fds.map(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString();
                } catch (IOException ex) {
                    return "";
                }
            }).filter(f -> f.contains("BennoContainer/index") && !f.endsWith("write.lock")).count();
        }
    }

    @Test
    public void commandLineInformationOptions() throws Exception {
        // Each run starts a fresh JVM alongside the daemon, so these options are checked as
        // one-shot commands.
        assertTrue(run(BennoArchive.class.getName(), "-h").contains("--print-config"));
        String printed = run(BennoArchive.class.getName(), "-c", config.toString(), "--print-config");
        assertTrue(printed, printed.contains("<identifier>BennoContainer</identifier>")
                && printed.contains("<identifier>SYSDATA</identifier>"));
        assertTrue(run(BennoArchive.class.getName(), "-c", config.toString(), "--system-info").contains("bennocore: "));
    }

    @Test
    public void licenceCheckReportsRefusal() throws Exception {
        // The licence has expired by the given check date and does not fit the given host and
        // address, so both German error lines must appear.
        Path licence = Files.write(base.resolve("licence.txt"),
                "Type:Evaluation\nExpires:2099-01-01\nLicenseKey:abc\n".getBytes(StandardCharsets.UTF_8));
        String out = run("de.brametor.mailarchive.LicenseCheck", "-f", licence.toString(), "-i", "10.0.0.1/host.example",
                "-a", "10.0.0.1", "-d", "2026-12-17");
        assertTrue(out, out.contains("FEHLER - Lizenz ist abgelaufen"));
        assertTrue(out, out.contains("FEHLER - Lizenz ist für diesen Host ungültig"));
    }

    /**
     * Closes stdin so a child that waits for input sees end of stream; stdout is read fully before
     * waitFor, so a full pipe cannot stall the child.
     */
    private static String run(String... args) throws Exception {
        Process process = java(args).start();
        process.getOutputStream().close();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor(60, TimeUnit.SECONDS);
        return out;
    }
}
