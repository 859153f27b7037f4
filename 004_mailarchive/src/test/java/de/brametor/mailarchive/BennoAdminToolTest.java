/*
 * Runs BennoAdminTool.main against a fresh TestArchive in a temporary folder for each test,
 * covering full deletion, index-only deletion, orphan removal, tagging, the age check and the
 * layout options. run puts the index and repo paths in front, so each test passes only its job
 * options. The assertions then inspect the Lucene index, the repo files and the box journal.
 * Before each -D run typeDelete swaps System.in, and restoreStdin puts the original back after
 * every test. Help and error output are checked in a separate JVM through runProcess.
 */
package de.brametor.mailarchive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each job of the admin tool, run through BennoAdminTool.main on an archive in the daemon's layout.
 */
public class BennoAdminToolTest {

    /**
     * The current year is the box name, so mails land in the box whose journal setUp creates.
     */
    private static final String BOX = String.valueOf(java.time.LocalDate.now().getYear());
    /**
     * OLD lies eleven years back and NEW one day back, placing them on either side of the ten-year
     * limit.
     */
    private static final String OLD = TestArchive.ago(11, 0);
    private static final String NEW = TestArchive.ago(0, 1);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TestArchive archive;
    private File journal;
    /**
     * Kept so restoreStdin can undo typeDelete.
     */
    private final InputStream stdin = System.in;

    @Before
    public void setUp() throws IOException {
        archive = new TestArchive(tmp.getRoot());
        journal = TestArchive.journal(archive.repo, BOX);
    }

    @After
    public void restoreStdin() {
        System.setIn(stdin);
    }

    private void run(String... args) throws IOException {
        // Arrays.copyOf pads the four fixed arguments with nulls up to the full length, and
        // arraycopy then fills the tail. For example, run("-m", id, "-D") becomes seven elements
        // that start with -i index -r repo.
        String[] all = Arrays.copyOf(new String[] {"-i", archive.index.getPath(), "-r", archive.repo.getPath()},
                4 + args.length);
        System.arraycopy(args, 0, all, 4, args.length);
        BennoAdminTool.main(all);
    }

    private void typeDelete() {
        // Supplies the line delete as standard input; it stays in place until restoreStdin runs
        // after the test.
        System.setIn(new ByteArrayInputStream("delete\n".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void deleteRemovesIndexEntryRepoFileAndEmptyFoldersAndJournalsBoth() throws IOException {
        // With the default layout the two mails go to BOX/AA/BB/CC/0100.gz and
        // BOX/AA/FF/DD/0200.gz, so they share the folder AA.
        String id = archive.add(BOX, "AABBCC0100", OLD, OLD);
        String kept = archive.add(BOX, "AAFFDD0200", OLD, OLD);
        typeDelete();
        run("-m", id, "-D");
        assertNull(archive.document(id));
        // AA/BB became empty and is removed, while AA stays because the kept mail still lies below
        // it.
        assertFalse(new File(archive.repo, BOX + "/AA/BB").exists());
        assertTrue(archive.mailFile(kept).exists());
        String text = TestArchive.read(journal);
        assertTrue(text.contains("(SUCCESS) DELETE INDEX ENTRY  \"" + id + "\""));
        assertTrue(text.contains("(SUCCESS) DELETE REPO ENTRY  \"" + id + "\""));
    }

    @Test
    public void indexDeleteRemovesOnlyIndexEntriesForOneIdAndForAList() throws IOException {
        String one = archive.add(BOX, "110000AA00", OLD, OLD);
        String two = archive.add(BOX, "220000BB00", OLD, OLD);
        String three = archive.add(BOX, "330000CC00", OLD, OLD);
        File list = tmp.newFile("maillist.txt");
        Files.write(list.toPath(), (two + "\n" + three + "\n").getBytes(StandardCharsets.US_ASCII));
        run("-m", one, "-id");
        run("--maillist", list.getPath(), "-id");
        // The -id job leaves every repo file in place and journals each index entry it removes.
        for (String id : new String[] {one, two, three}) {
            assertNull(archive.document(id));
            assertTrue(archive.mailFile(id).exists());
            assertTrue(TestArchive.read(journal).contains("DELETE INDEX ENTRY  \"" + id + "\""));
        }
    }

    @Test
    public void deleteOrphansRemovesIndexEntriesWithoutRepoFile() throws IOException {
        // Both mails are dated NEW, which shows that orphan removal does not wait for the
        // retention age.
        String orphan = archive.add(BOX, "DEAD000100", NEW, NEW);
        String mail = archive.add(BOX, "BEEF000100", NEW, NEW);
        Files.delete(archive.mailFile(orphan).toPath());
        run("-Do");
        assertNull(archive.document(orphan));
        assertNotNull(archive.document(mail));
        String text = TestArchive.read(journal);
        assertTrue(text.contains("DELETE ORPHAN INDEX ENTRY  \"" + orphan + "\""));
        assertFalse(text.contains(mail));
    }

    @Test
    public void tagInvisibleSetsAndClearsTheTagAndJournalsIt() throws IOException {
        String id = archive.add(BOX, "CAFE000100", NEW, NEW);
        run("-m", id, "-tk", "invisible", "-tv", "1");
        assertEquals("1", archive.document(id).get("invisible"));
        assertTrue(TestArchive.read(journal).contains("ADDED TAG MAIL IS INVISIBLE  \"" + id + "\""));
        run("-m", id, "-tk", "invisible", "-tv", "0");
        assertEquals("0", archive.document(id).get("invisible"));
        assertTrue(TestArchive.read(journal).contains("ADDED TAG MAIL IS VISIBLE  \"" + id + "\""));
        // without a tag value the tag is removed
        run("-m", id, "-tk", "invisible", "-f");
        assertNull(archive.document(id).get("invisible"));
    }

    @Test
    public void youngMailIsKeptUnlessForcedAndMailDateJudgesByDate() throws IOException {
        String young = archive.add(BOX, "0A0B0C0100", NEW, NEW);
        // young has both timestamps NEW, while oldByDate has a NEW IndexTS but an OLD Date, so the
        // two only differ once -md judges by the Date field.
        String oldByDate = archive.add(BOX, "0D0E0F0100", NEW, OLD);
        // Without -md the age comes from IndexTS, so both mails count as too young and survive.
        run("-m", young, "-id");
        run("-m", oldByDate, "-id");
        assertNotNull(archive.document(young));
        assertNotNull(archive.document(oldByDate));
        run("-m", oldByDate, "-id", "-md");
        assertNull(archive.document(oldByDate));
        run("-m", young, "-id", "-md");
        assertNotNull(archive.document(young));
        // -f deletes the young mail regardless of its age.
        run("-m", young, "-id", "-f");
        assertNull(archive.document(young));
    }

    @Test
    public void pathOptionsSelectJournalYearAndRepoLayout() throws IOException {
        File journalRoot = tmp.newFolder("journals");
        File journal2020 = TestArchive.journal(journalRoot, "2020");
        // Hash ABCDEF123400 split into two three-character folders lands at
        // 2020/ABC/DEF/123400.eml.
        String id = archive.add("2020", "ABCDEF123400", OLD, OLD, 2, 3, ".eml");
        File mail = new File(archive.repo, "2020/ABC/DEF/123400.eml");
        assertTrue(mail.exists());
        typeDelete();
        // -j and -jy select the separate journal root and its 2020 box, while -s, -sl and -fe
        // repeat the layout the mail was stored in.
        run("-j", journalRoot.getPath(), "-jy", "2020", "-s", "2", "-sl", "3", "-fe", ".eml", "-m", id, "-D");
        assertNull(archive.document(id));
        assertFalse(new File(archive.repo, "2020/ABC").exists());
        assertTrue(new File(archive.repo, "2020").exists());
        assertTrue(TestArchive.read(journal2020).contains("DELETE REPO ENTRY  \"" + id + "\""));
        assertFalse(TestArchive.read(journal).contains(id));
    }

    private String runProcess(String... args) throws IOException, InterruptedException {
        String[] command = Arrays.copyOf(new String[] {new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), BennoAdminTool.class.getName()}, 4 + args.length);
        System.arraycopy(args, 0, command, 4, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is read to the end before waitFor so a full pipe cannot stall the child
        // process. Stderr is merged into it, and it serves as the assertion message if the exit
        // code is not 0.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, 0, process.waitFor());
        return out;
    }

    @Test
    public void helpListsTheOptionsAndAMissingPathIsReported() throws Exception {
        String help = runProcess("-h");
        assertTrue(help, help.contains("-Do,--deleteorphans"));
        assertTrue(help, help.contains("--maillist <MAILLIST>"));
        File missing = new File(tmp.getRoot(), "no-repo");
        String out = runProcess("-i", archive.index.getPath(), "-r", missing.getPath(), "-Do");
        // INFO lines are shown by the shipped log4j2 configuration
        assertTrue(out, out.contains("INFO  CommandLineReader - Index path is : " + archive.index.getPath()));
        // A missing repo path is reported, yet the process still exits with 0, as runProcess
        // asserts.
        assertTrue(out, out.contains("Repo path (" + missing.getPath() + ") doesn't exist"));
    }
}
