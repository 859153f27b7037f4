/*
 * Journal settings that create a MonthlyFSJournal for a box and its directory; no fields are
 * added, so only the journal class built differs from the parent config.
 */
package de.brametor.mailarchive.config;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.box.IBox;
import de.brametor.mailarchive.archive.journal.IJournal;
import de.brametor.mailarchive.archive.journal.MonthlyFSJournal;

import java.io.File;

import org.simpleframework.xml.Root;

@Root
public class MonthlyFSJournalConfig extends FSJournalConfig {
    public static MonthlyFSJournalConfig getDefault() {
        return new MonthlyFSJournalConfig();
    }

    @Override
    public IJournal getJournal(IBox box, File boxDir, boolean readOnly) throws ArchiveException {
        return new MonthlyFSJournal(box, this, boxDir, readOnly);
    }
}
