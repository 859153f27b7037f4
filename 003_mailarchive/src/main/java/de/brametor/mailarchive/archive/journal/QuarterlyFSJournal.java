/*
 * Splits the journal by quarter: getCurrentPart takes the year from the clock provider's date,
 * then passes it to DateUtil.getQuartalString along with a Locale.ROOT calendar from the same
 * provider, and that result is the part key.
 */
package de.brametor.mailarchive.archive.journal;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.box.IBox;
import de.brametor.mailarchive.config.xml.QuarterlyFSJournalConfig;
import de.brametor.mailarchive.utils.Clock;
import de.brametor.mailarchive.utils.DateUtil;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class QuarterlyFSJournal extends FSJournal {

	private static final DateFormat DATEFORMAT = new SimpleDateFormat("yyyy",
			Locale.ROOT);

	public QuarterlyFSJournal(IBox box, File keydir, boolean readonly)
			throws ArchiveException {
		super(box, null, null, keydir, readonly);
	}

	public QuarterlyFSJournal(IBox box, QuarterlyFSJournalConfig config,
			File baseDir, boolean readonly) throws ArchiveException {
		super(box, config, null, baseDir, readonly);
	}

	@Override
	protected synchronized String getCurrentPart() {
		String year;
		// Locks the static format shared by all instances.
		synchronized (DATEFORMAT) {
			year = DATEFORMAT.format(Clock.getProvider().newDate());
		}
		// This is a second, separate read of the clock provider; the calendar passed on comes from
		// here, while the year came from the earlier date.
		Calendar cal = Clock.getProvider().getCalendarInstance(Locale.ROOT);
		return DateUtil.getQuartalString(year, cal);
	}
}
