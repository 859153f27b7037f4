/*
 * Journal settings whose only difference from the parent config is that getJournal builds a
 * QuarterlyFSJournal for the given box and box directory.
 */
package de.brametor.mailarchive.config;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.box.IBox;
import de.brametor.mailarchive.archive.journal.IJournal;
import de.brametor.mailarchive.archive.journal.QuarterlyFSJournal;

import java.io.File;

import org.simpleframework.xml.Root;

@Root
public class QuarterlyFSJournalConfig extends FSJournalConfig {
    public static QuarterlyFSJournalConfig getDefault() {
        return new QuarterlyFSJournalConfig();
    }

    @Override
    public IJournal getJournal(IBox box, File boxDir, boolean readOnly) throws ArchiveException {
        return new QuarterlyFSJournal(box, this, boxDir, readOnly);
    }
}
