/*
 * Derives box names by formatting dates with a SimpleDateFormat pattern. Its iterator walks
 * backwards in time from today in steps of periodMultiplier units of periodType.
 */
package de.brametor.mailarchive.archive.box;

import de.brametor.mailarchive.utils.Clock;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.joda.time.DurationFieldType;
import org.joda.time.LocalDate;

public class MultiNameIteratorStrategy implements INameIteratorStrategy {
	private DateFormat dateFormat;
	private final DurationFieldType periodType;
	private final int periodMultiplier;
	public MultiNameIteratorStrategy(String format, DurationFieldType periodType, int periodMultiplier) {
		this.dateFormat = new SimpleDateFormat(format);
		this.periodType = periodType;
		this.periodMultiplier = periodMultiplier;
	}
	@Override
	public String getBoxNameForDate(Date date) {
		return dateFormat.format(date);
	}

	@Override
	public Iterator<String> getIterator() {
		// Endless: hasNext is always true, so callers must stop on their own. With months and a
		// multiplier of 3, successive calls name today, then 3 months ago, then 6 months ago, and
		// so on.
		return new Iterator<String>() {
			private LocalDate current;

			@Override
			public boolean hasNext() {
				return true;
			}

			@Override
			public String next() {
				if (this.current == null) {
					this.current = Clock.getProvider().newLocalDate();
				} else {
					this.current = this.current.withFieldAdded(periodType, periodMultiplier*-1);
				}
				return MultiNameIteratorStrategy.this.getBoxNameForDate(this.current.toDate());
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}

		};
	}
}
