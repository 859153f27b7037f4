/*
 * Journal settings that create a YearlyFSJournal for a box and its directory; only the journal
 * class built differs from the parent config.
 */
package de.brametor.mailarchive.config;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.box.IBox;
import de.brametor.mailarchive.archive.journal.IJournal;
import de.brametor.mailarchive.archive.journal.YearlyFSJournal;

import java.io.File;

import org.simpleframework.xml.Root;

@Root
public class YearlyFSJournalConfig extends FSJournalConfig {
    public static YearlyFSJournalConfig getDefault() {
        return new YearlyFSJournalConfig();
    }

    @Override
    public IJournal getJournal(IBox box, File boxDir, boolean readOnly) throws ArchiveException {
        return new YearlyFSJournal(box, this, boxDir, readOnly);
    }
}
