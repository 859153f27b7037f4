/*
 * XML base for settings that create the IJournal of one given box, with a readOnly flag for the
 * requested access and ArchiveException on failure.
 */
package de.brametor.mailarchive.config;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.box.IBox;
import de.brametor.mailarchive.archive.journal.IJournal;

import org.simpleframework.xml.Root;

@Root
public abstract class AbstractJournalConfig {
	public abstract IJournal getJournal(IBox box, boolean readOnly) throws ArchiveException;
}
