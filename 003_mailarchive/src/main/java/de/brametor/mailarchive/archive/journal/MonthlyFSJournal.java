/*
 * Splits the journal by calendar month: getCurrentPart formats the clock provider's current date
 * with the six-character pattern yyyyMM, and FSJournal handles all other work.
 */
package de.brametor.mailarchive.archive.journal;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.box.IBox;
import de.brametor.mailarchive.config.xml.MonthlyFSJournalConfig;
import de.brametor.mailarchive.utils.Clock;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class MonthlyFSJournal extends FSJournal {

	private static final DateFormat DATEFORMAT = new SimpleDateFormat("yyyyMM",
			Locale.ROOT);

	/**
	 * Hands FSJournal no config, and keydir takes the slot that the config constructor fills with
	 * baseDir.
	 */
	public MonthlyFSJournal(IBox box, File keydir, boolean readonly) throws ArchiveException {
		super(box, null, null, keydir, readonly);
	}

	public MonthlyFSJournal(IBox box, MonthlyFSJournalConfig config, File baseDir,
			boolean readonly) throws ArchiveException {
		super(box, config, null, baseDir, readonly);
	}

	@Override
	protected synchronized String getCurrentPart() {
		// Guards the static, shared SimpleDateFormat, which the instance-level method lock alone
		// would not cover.
		synchronized (DATEFORMAT) {
			return DATEFORMAT.format(Clock.getProvider().newDate());
		}
	}
}
