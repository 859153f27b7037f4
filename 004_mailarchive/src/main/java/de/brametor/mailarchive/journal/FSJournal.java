package de.brametor.mailarchive.journal;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * FSJournal.
 */
public class FSJournal extends AbstractJournal {

    private File journalPath;

    // journal directory name
    private final String journalDirectoryName = "journal";

    // file suffix for .journal
    protected static final String JOURNALSUFFIX = ".journal";

    // file for journal
    protected static final String JOURNALFILE = "current";

    protected static final int BUFFERSIZE = 1024;

    private static final Logger LOGGER = LogManager.getLogger(FSJournal.class);

    private final File directory;

    private File logfile;

    private String currentPart;

    private final OutputStreamWriter journalWriter;

    /**
     *
     * @return journalpath
     */
    public File getJournalPath(){
        return journalPath;
    }

    private File setJournalPath(File mainJournalPath, String boxName){

        // The layout is <journalPath>/<boxName>/journal; nothing here creates that directory.
        return new File(mainJournalPath.toString() + "/" + boxName + "/" + journalDirectoryName);
    }

    /**
     * Constructor for FSJournal.
     *
     * @param journalPath
     *            the path for journal folder (per box)
     * @param boxName
     *            the name of the box for this object
     * @throws IOException
     *             if problems while creating or opening input or output streams
     */
    public FSJournal(final File journalPath, final String boxName)
            throws IOException {
        this.journalPath = journalPath;
        // current journal directory: mboxpath + box + journaldir
        directory =  setJournalPath(journalPath, boxName);

        // get current logfile
        logfile = getCurrentFile();

        // The journal must already exist, and its first line has to be the START entry whose
        // quoted text names the current part.
        if (logfile.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(
                    logfile))) {
                String line = reader.readLine();
                // Any other first line marks the part as Invalid, but the journal is still opened
                // for appending.
                if (!line.contains(": (SUCCESS) START      \"")) {
                    LOGGER.fatal("invalid Journal \""
                            + logfile.getAbsolutePath() + "\"");
                    currentPart = "Invalid";
                } else {
                    // Takes the text between the first pair of quotes; for example '... START
                    // "part7"' gives part7.
                    currentPart = line.split("\"")[1];
                }
            } catch (Throwable ex) {
                // Also reached for an empty file, where readLine returns null and the check above
                // throws.
                LOGGER.fatal("invalid Journal \"" + logfile.getAbsolutePath()
                        + "\"", ex);
                currentPart = "Invalid";
            }
        } else {
            LOGGER.error("current.journal file not exists");
            // Without a journal file the whole process stops with exit status 0.
            System.exit(0);
        }

        // Opened in append mode, so existing lines are kept; entries are written as UTF-8.
        journalWriter = new OutputStreamWriter(new FileOutputStream(logfile,
                true), StandardCharsets.UTF_8);
    }

    /**
     * Adds JournalEntry to the Journal.
     *
     * @param entry
     *            try add entry
     */
    @Override
    public synchronized void addEntry(final JournalEntry entry) {
        // Synchronized so entries from several threads do not interleave and do not share the date
        // format at the same time.
        try {
            writeEntry(entry);
        } catch (IOException ex) {
            // A failed write is only logged; the caller cannot tell that the entry was lost.
            LOGGER.fatal("Unable to write Journalentry \"" + entry.toString(),
                    ex);
        }
    }

    private void writeEntry(final JournalEntry entry) throws IOException {
        journalWriter.write(formatEntry(entry));
        journalWriter.write("\n");
        // Flushed after every entry so each line reaches the file at once instead of waiting in
        // the buffer.
        journalWriter.flush();
    }

    /**
     * Close journalwriter.
     */
    @Override
    public void close() throws IOException {
        journalWriter.close();
    }

    /**
     *
     * @return current.journal file
     */
    protected File getCurrentFile() {
        // Resolves to <directory>/current.journal.
        return new File(directory.getAbsolutePath() + File.separator
                + JOURNALFILE + JOURNALSUFFIX);
    }
}
