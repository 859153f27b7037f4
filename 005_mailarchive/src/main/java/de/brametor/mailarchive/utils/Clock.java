package de.brametor.mailarchive.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Source of the current time for the archive. Tests replace the provider to shift the time.
 */
public class Clock {

    /**
     * Hands out the current time in the forms the archive uses.
     */
    public interface Provider {

        Date newDate();

        Calendar getCalendarInstance();

        Calendar getCalendarInstance(Locale locale);

        DateTime newJodaDateTime();

        LocalDate newLocalDate();
    }

    /**
     * The system clock.
     */
    public static class SystemProvider implements Provider {

        @Override
        public Date newDate() {
            return new Date();
        }

        @Override
        public Calendar getCalendarInstance() {
            return Calendar.getInstance();
        }

        @Override
        public Calendar getCalendarInstance(Locale locale) {
            return Calendar.getInstance(locale);
        }

        @Override
        public DateTime newJodaDateTime() {
            return new DateTime();
        }

        @Override
        public LocalDate newLocalDate() {
            return new LocalDate();
        }
    }

    private static volatile Provider provider = new SystemProvider();

    public static Provider getProvider() {
        return provider;
    }

    public static void setProvider(Provider newProvider) {
        provider = newProvider;
    }
}
