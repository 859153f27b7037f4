package de.brametor.mailarchive.archive.storage;

import de.brametor.mailarchive.archive.journal.IJournal;
import de.brametor.mailarchive.maildocument.MailDocument;

/**
 * A storage that also starts a journal thread for each document it handles.
 */
public interface IS3BennoStorage extends IBennoStorage
{
	
	/**
	 * Starts the journal thread for the given MailDocument.
	 * 
	 * @param journal the journal to write to
	 * @param mailDocument the document the journal thread is started for
	 */
	void startJournalThread(final IJournal journal, final MailDocument mailDocument);
}
