package de.brametor.mailarchive.archive.journal;

import de.brametor.mailarchive.utils.Clock;

import java.util.Date;

/**
 * Base class for journal lines. Subclasses supply only the message; AbstractJournal.formatEntry
 * adds the date and state.
 */
public abstract class JournalEntry {

	public static enum JournalEntryState {
		SUCCESS, FAILED
	}

	private final Date date;
	private final JournalEntryState state;

	/**
	 * Constructor setting a date different from the current time.
	 * 
	 * @param date
	 *            the Date
	 * @param state
	 *            the state (success/fail)
	 */
	public JournalEntry(Date date, JournalEntryState state) {
		this.date = date;
		this.state = state;
	}

	/**
	 * 
	 * @param state
	 *            the state (success/fail)
	 */
	public JournalEntry(JournalEntryState state) {
		// The date comes from the Clock provider at construction time, not at write time.
		this(Clock.getProvider().newDate(), state);
	}

	/**
	 * the date of the entry
	 * 
	 * @return the date
	 */
	public final Date getDate() {
		return this.date;
	}

	/**
	 * @return the state
	 */
	public final JournalEntryState getState() {
		return state;
	}

	public abstract String getMessage();
	
	public StringBuilder appendMessage(StringBuilder stringbuilder) {
		stringbuilder.append(getMessage());
		return stringbuilder;
	}
	
	/**
	 * Uses Date.toString in the JVM default time zone, unlike journal file lines, which
	 * formatEntry writes in UTC.
	 */
	public String toString() {
		return date.toString() + " " + state.toString() + " " + getMessage();
	}
	
}
