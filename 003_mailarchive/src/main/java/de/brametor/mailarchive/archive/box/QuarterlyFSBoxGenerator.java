/*
 * Rotates boxes every quarter, with the name iterator stepping back three months per call. Each
 * name starts from the year formatted as "yyyy", which goes with a calendar set to the same date
 * to DateUtil.getQuartalString for the final name.
 */
package de.brametor.mailarchive.archive.box;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.config.IFSBoxGeneratorConfig;
import de.brametor.mailarchive.utils.Clock;
import de.brametor.mailarchive.utils.DateUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DurationFieldType;

public class QuarterlyFSBoxGenerator extends AbstractMultiFSBoxGenerator {

	private static final DateFormat DATEFORMAT = new SimpleDateFormat("yyyy", Locale.ROOT);

	public QuarterlyFSBoxGenerator(final IBoxHolder boxHolder,
			final IFSBoxGeneratorConfig config, final boolean readOnly)
			throws ArchiveException {
		super(boxHolder, config, DurationFieldType.months(), 3,DATEFORMAT, readOnly);
	}

	@Override
	protected String getBoxNameForDate(Date date) {
		String dateFormatted = super.getBoxNameForDate(date);
		// The calendar comes from the Clock provider with Locale.ROOT and is set to the given
		// date. DateUtil therefore works on the same moment the year string was taken from.
		Calendar calendar = Clock.getProvider().getCalendarInstance(Locale.ROOT);
		calendar.setTime(date);
		return DateUtil.getQuartalString(dateFormatted, calendar);
	}
}
