package de.brametor.mailarchive.archive.box;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.config.IFSBoxGeneratorConfig;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.joda.time.DurationFieldType;

/**
 * One box per week. The quoted 'w' is a literal letter between the week-based year and the week
 * of that year, e.g. "2024w11".
 */
public class WeeklyFSBoxGenerator extends AbstractMultiFSBoxGenerator {

	private static final DateFormat DATEFORMAT = new SimpleDateFormat("YYYY'w'ww", Locale.ROOT);

	public WeeklyFSBoxGenerator(final IBoxHolder archive,
			final IFSBoxGeneratorConfig config, final boolean readOnly)
			throws ArchiveException {
		super(archive, config, DurationFieldType.weeks(), 1, DATEFORMAT, readOnly);
	}
}
