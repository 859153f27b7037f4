package de.brametor.mailarchive.journal;

import de.brametor.mailarchive.utils.Clock;

import java.util.Date;

/**
 *  Journal entry.
 */
public abstract class JournalEntry {

    /**
     * Date and state are fixed at construction; subclasses supply only the message text.
     */
    private final Date date;
    private final JournalEntryState state;

    /**
     * State of this Journal operation.
     */
    public enum JournalEntryState {
        //successful operation
        SUCCESS,
        //failed operation
        FAILED
    }

    /**
     * Creates new JournalEntry.
     *
     * @param date
     *            date of creation
     * @param state
     *            state of creation
     */
    public JournalEntry(final Date date, final JournalEntryState state) {
        this.date = date;
        this.state = state;
    }

    /**
     * Creates new Journalentry with the current Date/Time.
     *
     * @param state
     *            of creation
     */
    public JournalEntry(final JournalEntryState state) {
        // Takes the time from the shared clock provider, so replacing the provider controls entry
        // timestamps.
        this(Clock.getProvider().newDate(), state);
    }

    /**
     * The Date of the operation.
     * @return date
     */
    public final Date getDate() {
        return this.date;
    }

    /**
     * returned state.
     * @return state
     */
    public final JournalEntryState getState() {
        return this.state;
    }

    /**
     * abstract function getMessage.
     * @return message
     */
    public abstract String getMessage();

    /**
     * AppendMessage.
     * @param message
     * @return message
     */
    public StringBuilder appendMessage(StringBuilder message) {
        // Appends to the caller's builder and returns that same builder for chaining.
        message.append(getMessage());
        return message;
    }

    /**
     * returned toString.
     * @return date, state, getmessage
     */
    @Override
    public String toString() {
        // Uses Date.toString in the default zone, unlike the UTC format of journal lines; date
        // must not be null.
        return this.date.toString() + " " + this.state.toString() + " "
            + getMessage();
    }
}
