package de.brametor.mailarchive.archive.utils;

import static org.junit.Assert.assertEquals;

import de.brametor.mailarchive.archive.box.INameIteratorStrategy;
import de.brametor.mailarchive.config.RotationInterval;

import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

/**
 * The box names of the weekly rotation.
 */
public class NameIteratorUtilTest {

    @Test
    public void weeklyBoxOfLastDecemberDaysBelongsToTheNextYear() {
        INameIteratorStrategy weekly = NameIteratorUtil.createNameIteratorStrategy(RotationInterval.WEEKLY);
        // 31 December 2024 lies in the first week of 2025, 3 January 2024 in the first week of 2024
        Date newYearsEve = new GregorianCalendar(2024, 11, 31, 12, 0).getTime();
        Date january = new GregorianCalendar(2024, 0, 3, 12, 0).getTime();
        assertEquals("2025w01", weekly.getBoxNameForDate(newYearsEve));
        assertEquals("2024w01", weekly.getBoxNameForDate(january));
    }
}
