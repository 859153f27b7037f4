/*
 * Rotates to a new box every year, named by the four-digit year alone. The name iterator steps
 * back one year per call, and Locale.ROOT keeps the digits independent of the default locale.
 */
package de.brametor.mailarchive.archive.box;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.config.IFSBoxGeneratorConfig;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.joda.time.DurationFieldType;

public class YearlyFSBoxGenerator extends AbstractMultiFSBoxGenerator {

	private static final DateFormat DATEFORMAT = new SimpleDateFormat("yyyy", Locale.ROOT);

	public YearlyFSBoxGenerator(final IBoxHolder boxHolder,
			final IFSBoxGeneratorConfig config, final boolean readOnly)
			throws ArchiveException {
		super(boxHolder, config, DurationFieldType.years(), 1, DATEFORMAT, readOnly);
	}
}
