package de.brametor.mailarchive.utils;

import java.util.Calendar;

/**
 * Date helpers for the box names.
 */
public class DateUtil {

    /**
     * The year followed by the quarter of the calendar's date, e.g. "2024q3".
     */
    public static String getQuartalString(String year, Calendar calendar) {
        return year + "q" + (calendar.get(Calendar.MONTH) / 3 + 1);
    }
}
