/*
 * Rotates to a new box every month, named by the four-digit year and two-digit month. The name
 * iterator steps back one month per call, and Locale.ROOT keeps the name independent of the
 * default locale.
 */
package de.brametor.mailarchive.archive.box;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.config.IFSBoxGeneratorConfig;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.joda.time.DurationFieldType;

public class MonthlyFSBoxGenerator extends AbstractMultiFSBoxGenerator {

	private static final DateFormat DATEFORMAT = new SimpleDateFormat("yyyyMM", Locale.ROOT);

	public MonthlyFSBoxGenerator(final IBoxHolder boxHolder,
			final IFSBoxGeneratorConfig config, final boolean readOnly)
			throws ArchiveException {
		super(boxHolder, config, DurationFieldType.months(), 1, DATEFORMAT, readOnly);
	}
}
