/*
 * Checked exception tied to a journal. Its message is prefixed with that journal's identifier.
 */
package de.brametor.mailarchive.archive.journal;

public class JournalingException extends Exception {

	private final IJournal journal;

	public JournalingException(IJournal journal) {
		this.journal = journal;
	}

	public JournalingException(IJournal journal, Exception innerException) {
		super(innerException);
		this.journal = journal;
	}
	
	public JournalingException(IJournal journal, String message) {
		super(message);
		this.journal = journal;
	}

	public JournalingException(IJournal journal, String message, Exception innerException) {
		super(message, innerException);
		this.journal = journal;
	}

	@Override
	public String getMessage() {

		// With journal J and message M this gives "J: M". Without a journal only M remains, and
		// with no message at all it gives "J: null".
		return (journal == null ? "" : journal.getIdentifier() + ": ") + super.getMessage();
	}

	
}
