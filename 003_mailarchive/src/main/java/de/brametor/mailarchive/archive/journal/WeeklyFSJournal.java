package de.brametor.mailarchive.archive.journal;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.box.IBox;
import de.brametor.mailarchive.config.xml.WeeklyFSJournalConfig;
import de.brametor.mailarchive.utils.Clock;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Journal that starts a new part each week, with the part name taken from the Clock provider's
 * current date.
 */
public class WeeklyFSJournal extends FSJournal {

	/**
	 * The quoted 'w' is a literal between the week-based year and the two-digit week of year. Week
	 * numbering follows Locale.ROOT's calendar rules, not the host locale's.
	 */
	private static final DateFormat DATEFORMAT = new SimpleDateFormat("YYYY'w'ww",
			Locale.ROOT);

	public WeeklyFSJournal(IBox box, File keydir, boolean readonly) throws ArchiveException {
		super(box, null, null, keydir, readonly);
	}

	public WeeklyFSJournal(IBox box, WeeklyFSJournalConfig config, File baseDir,
			boolean readonly) throws ArchiveException {
		super(box, config, null, baseDir, readonly);
	}

	@Override
	protected synchronized String getCurrentPart() {
		synchronized (DATEFORMAT) {
			return DATEFORMAT.format(Clock.getProvider().newDate());
		}
	}
}
