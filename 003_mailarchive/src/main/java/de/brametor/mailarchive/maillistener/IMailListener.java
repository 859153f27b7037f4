package de.brametor.mailarchive.maillistener;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.maildocument.ArchivedMailDocument;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.maildocument.RemovedMailDocument;

import java.io.IOException;

/**
 * Mail listeners get notified about the arrival of a mail.
 *
 */
public interface IMailListener {

	/**
	 * Does whatever should be done, when a mail arrives.
	 * Mostly this means to enter the mail into an archive.
	 *
	 * @param mail the mail
	 */
	ArchivedMailDocument addDocument(MailDocument mail) throws NonFailingArchivingException, FailedArchivingException;

    /**
     * Does whatever should be done, when a mail should be removed.
     * Mostly this means to remove the mail out of an archive.
     *
     * @param mail the mail
     * @param mode the removal mode
     */
    RemovedMailDocument removeDocument(MailDocument mail, String mode) throws ArchiveException, IOException, FailedArchivingException, NonFailingArchivingException;
    /**
     * The processor calls this only for hard removals, once per removed document and after
     * removeDocument. Failures are printed and the next listener is still called.
     */
    void addRemoveRepoJournalEntry(MailDocument document) throws NonFailingArchivingException, FailedArchivingException;

	/**
	 * Will be called, when the listener will no longer be used.
	 */
	void shutdown();
}
