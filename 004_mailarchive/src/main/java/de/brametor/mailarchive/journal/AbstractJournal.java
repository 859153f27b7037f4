package de.brametor.mailarchive.journal;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Base class for journals; formats entries with a UTC timestamp.
 */
public abstract class AbstractJournal implements AutoCloseable {

    // date format and timezone
    private final DateFormat dateFormat;

    /**
     * Constructor for AbstractJournal.
     */
    public AbstractJournal() {
        // The root locale and UTC keep journal timestamps the same on every host; 'z' prints the
        // zone name.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.ROOT);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Format the current JournalEntry.
     *
     * @param entry
     *            entry
     * @return formatted entry
     */
    protected String formatEntry(final JournalEntry entry) {
        // The line layout is '<timestamp>: (<STATE>) <message>'; FSJournal checks this shape when
        // reopening. SimpleDateFormat is not thread-safe, so callers must serialize this method.
        StringBuilder message = new StringBuilder();
        message.append(dateFormat.format(entry.getDate()));
        message.append(": (");
        message.append(entry.getState().toString());
        message.append(") ");
        message.append(entry.getMessage());
        return message.toString();
    }

    /**
     * Adds String to the backing Storage of the Journal.
     *
     * @param entry
     *            add entry
     */
    public abstract void addEntry(JournalEntry entry);
}
