/*
 * Checks how FSJournal treats the first line of an existing current.journal. openAndAdd opens the
 * 2024 journal below a given root with a capturing log4j appender attached, writes one
 * DeleteIndexEntry and returns the FATAL messages logged meanwhile. The test compares those
 * messages with the lines left in the file in three cases: a valid start line, a wrong first line
 * and an empty file.
 */
package de.brametor.mailarchive.journal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.brametor.mailarchive.TestArchive;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FSJournalTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Opens the journal of box 2024, adds one entry and returns the FATAL messages logged meanwhile. */
    private List<String> openAndAdd(File journalRoot) throws Exception {
        List<String> fatal = new ArrayList<>();
        // The appender is started and attached only for this call; removing it in finally keeps
        // later journals and tests out of the list.
        AbstractAppender appender = new AbstractAppender("capture", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                if (event.getLevel().name().equals("FATAL")) {
                    fatal.add(event.getMessage().getFormattedMessage());
                }
            }
        };
        appender.start();
        // The cast to the core Logger is what permits adding an appender directly.
        Logger logger = (Logger) LogManager.getLogger(FSJournal.class);
        logger.addAppender(appender);
        try (FSJournal journal = new FSJournal(journalRoot, "2024")) {
            journal.addEntry(new DeleteIndexEntry("2024:AB00"));
        } finally {
            logger.removeAppender(appender);
        }
        return fatal;
    }

    @Test
    public void startLineIsCheckedAndEntriesAreAppended() throws Exception {
        File valid = TestArchive.journal(tmp.newFolder("valid"), "2024");
        // The journal sits at root/2024/journal/current.journal, so three parent steps lead back
        // to the root that FSJournal takes.
        assertEquals(0, openAndAdd(valid.getParentFile().getParentFile().getParentFile()).size());
        List<String> lines = Files.readAllLines(valid.toPath(), StandardCharsets.UTF_8);
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).contains("START      \"2024\""));
        assertTrue(lines.get(1), lines.get(1).matches(
                "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d UTC: \\(SUCCESS\\) DELETE INDEX ENTRY  \"2024:AB00\""));

        File invalidRoot = tmp.newFolder("invalid");
        File invalid = TestArchive.journal(invalidRoot, "2024");
        // Replaces the START line with one of another kind.
        Files.write(invalid.toPath(), "2024-01-01 00:00:00 UTC: (SUCCESS) ARCHIVED   \"x\"\n".getBytes(StandardCharsets.UTF_8));
        List<String> fatal = openAndAdd(invalidRoot);
        assertEquals(1, fatal.size());
        assertTrue(fatal.get(0).startsWith("invalid Journal"));
        // Despite the fatal message the entry is still appended, which gives two lines.
        assertEquals(2, Files.readAllLines(invalid.toPath(), StandardCharsets.UTF_8).size());

        File emptyRoot = tmp.newFolder("empty");
        File empty = TestArchive.journal(emptyRoot, "2024");
        Files.write(empty.toPath(), new byte[0]);
        assertEquals(1, openAndAdd(emptyRoot).size());
        // An empty journal also produces one fatal message, and the new entry becomes its only
        // line.
        assertEquals(1, Files.readAllLines(empty.toPath(), StandardCharsets.UTF_8).size());
    }
}
