/*
 * Base class for box journals. It holds the owning box and a read-only flag, and turns an entry
 * into one text line. Subclasses implement addEntry and can switch to read-only through
 * setReadOnly, for example when the journal is closed.
 */
package de.brametor.mailarchive.archive.journal;

import de.brametor.mailarchive.archive.box.IBox;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * base class for journals of a box
 * 
 */
public abstract class AbstractJournal implements IJournal {
	
	private boolean readOnly; 

	private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.ROOT);

	private IBox box;

	public AbstractJournal(IBox ibox, boolean readOnly) {
		// Timestamps are always written in UTC, so lines read the same on any host time zone.
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		this.box = ibox;
		this.readOnly = readOnly;
	}
	
	/**
	 * Gives "<date> UTC: (<state>) <message>", for example "<date> UTC: (SUCCESS) " followed by
	 * the entry's text.
	 */
	protected String formatEntry(JournalEntry entry) {
		final StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(dateFormat.format(entry.getDate())).append(": (");
		stringBuilder.append(entry.getState().toString()).append(") ");
		stringBuilder.append(entry.getMessage());
		return stringBuilder.toString();
	}
	
	abstract public void addEntry(JournalEntry entry);

	public String getIdentifier() {
		return getBox().getIdentifier();
	}

	/**
	 * @return the box
	 */
	public IBox getBox() {
		return box;
	}

	/**
	 * @return the readOnly
	 */
	public final boolean isReadOnly() {
		return readOnly;
	}

	/**
	 * @param readOnly the readOnly to set
	 */
	protected final void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}
}
