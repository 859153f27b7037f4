/*
 * Splits the journal by calendar year: getCurrentPart formats the clock provider's current date
 * with the four-digit pattern yyyy, and FSJournal does the remaining journal work.
 */
package de.brametor.mailarchive.archive.journal;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.box.IBox;
import de.brametor.mailarchive.config.xml.YearlyFSJournalConfig;
import de.brametor.mailarchive.utils.Clock;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class YearlyFSJournal extends FSJournal {

	private static final DateFormat DATEFORMAT = new SimpleDateFormat("yyyy",
			Locale.ROOT);

	/**
	 * Passes null for the config and the third argument, with keydir in the directory slot.
	 */
	public YearlyFSJournal(IBox box, File keydir, boolean readonly) throws ArchiveException {
		super(box, null, null, keydir, readonly);
	}

	public YearlyFSJournal(IBox box, YearlyFSJournalConfig config, File baseDir,
			boolean readonly) throws ArchiveException {
		super(box, config, null, baseDir, readonly);
	}

	@Override
	protected synchronized String getCurrentPart() {
		// The formatter is static and shared, so it needs its own lock because the method's lock
		// is per instance.
		synchronized (DATEFORMAT) {
			return DATEFORMAT.format(Clock.getProvider().newDate());
		}
	}
}
