/*
 * Maps each configured rotation interval to a strategy that names archive boxes by date and
 * iterates over box names. SINGLE gets a strategy with no names at all. Every other listed
 * interval gets a MultiNameIteratorStrategy built from a date pattern, a Joda duration field and a
 * step of 1.
 */
package de.brametor.mailarchive.archive.utils;

import de.brametor.mailarchive.archive.box.INameIteratorStrategy;
import de.brametor.mailarchive.archive.box.MultiNameIteratorStrategy;
import de.brametor.mailarchive.config.RotationInterval;
import de.brametor.mailarchive.utils.Clock;
import de.brametor.mailarchive.utils.DateUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.joda.time.DurationFieldType;

public class NameIteratorUtil {
	public static INameIteratorStrategy createNameIteratorStrategy (RotationInterval rotationInterval) {
		final INameIteratorStrategy res;
		switch (rotationInterval) {
		case SINGLE:
			// One box only: the iterator is empty from the start and no date maps to a box name,
			// so callers get null.
			res=new INameIteratorStrategy() {
				@Override
				public Iterator<String> getIterator() {
					return new Iterator<String>() {
						@Override
						public boolean hasNext() {
							return false;
						}
						@Override
						public String next() {
							return null;
						}
						@Override
						public void remove() {
							//nothing
						}
					};
				}

				@Override
				public String getBoxNameForDate(Date timeStamp) {
					return null;
				}		
			};
			break;
		case MINUTELY:
			res=new MultiNameIteratorStrategy("yyyyMMddHHmm", DurationFieldType.minutes(), 1);
			break;
		case DAILY:
			res=new MultiNameIteratorStrategy("yyyyMMdd", DurationFieldType.days(), 1);
			break;
		case WEEKLY:
			res=new MultiNameIteratorStrategy("YYYY'w'ww", DurationFieldType.weeks(), 1);
			break;
		case MONTHLY:
			res=new MultiNameIteratorStrategy("yyyyMM", DurationFieldType.months(), 1);
			break;
		case QUARTERLY:
			// The year alone cannot tell quarters apart, so the year string and a calendar set to
			// the same date both go to DateUtil.getQuartalString.
			res=new MultiNameIteratorStrategy("yyyy", DurationFieldType.months(), 1) {
				@Override
				public String getBoxNameForDate(final Date date) {
					final String dateFormatted = super.getBoxNameForDate(date);
					final Calendar calendar = Clock.getProvider().getCalendarInstance(Locale.ROOT);
					calendar.setTime(date);
					return DateUtil.getQuartalString(dateFormatted, calendar);
				}
			};
			break;
		case YEARLY:
			res=new MultiNameIteratorStrategy("yyyy",DurationFieldType.months(), 1);
			break;
		default:
			// Reached only for an interval not listed above; a null interval throws
			// NullPointerException at the switch before any case runs.
			throw new RuntimeException("bad config");
		}
		return res;
	}
}
