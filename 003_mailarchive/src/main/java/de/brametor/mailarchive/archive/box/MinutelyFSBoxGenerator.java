/*
 * Rotates to a new box every minute, naming each by year, month, day, hour and minute as twelve
 * digits. Locale.ROOT keeps the digits independent of the default locale, and the name iterator
 * steps back one minute per call.
 */
package de.brametor.mailarchive.archive.box;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.config.IFSBoxGeneratorConfig;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.joda.time.DurationFieldType;

public class MinutelyFSBoxGenerator extends AbstractMultiFSBoxGenerator {

	private static final DateFormat DATEFORMAT = new SimpleDateFormat("yyyyMMddHHmm", Locale.ROOT);

	public MinutelyFSBoxGenerator(final IBoxHolder boxHolder,
			final IFSBoxGeneratorConfig config, final boolean readOnly)
			throws ArchiveException {
		super(boxHolder, config, DurationFieldType.minutes(), 1, DATEFORMAT, readOnly);
	}
}
