/*
 * Splits the journal by calendar day: getCurrentPart turns the clock provider's current date into
 * a yyyyMMdd key, and FSJournal supplies everything else.
 */
package de.brametor.mailarchive.archive.journal;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.box.IBox;
import de.brametor.mailarchive.config.DailyFSJournalConfig;
import de.brametor.mailarchive.utils.Clock;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DailyFSJournal extends FSJournal {

	private static final DateFormat DATEFORMAT = new SimpleDateFormat("yyyyMMdd",
			Locale.ROOT);

	public DailyFSJournal(IBox box, File keydir, boolean readonly) throws ArchiveException {
		super(box, null, null, keydir, readonly);
	}

	public DailyFSJournal(IBox box, DailyFSJournalConfig config, File baseDir,
			boolean readonly) throws ArchiveException {
		super(box, config, null, baseDir, readonly);
	}

	@Override
	protected synchronized String getCurrentPart() {
		// The format object is static and shared by every instance, while the synchronized method
		// locks only this instance, so this second lock keeps concurrent formatting calls apart.
		synchronized (DATEFORMAT) {
			return DATEFORMAT.format(Clock.getProvider().newDate());
		}
	}
}
