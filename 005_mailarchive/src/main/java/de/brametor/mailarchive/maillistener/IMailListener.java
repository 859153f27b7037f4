package de.brametor.mailarchive.maillistener;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.maildocument.ArchivedMailDocument;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.maildocument.RemovedMailDocument;

import java.io.IOException;

/**
 * A receiver of documents from a mail service. Every registered listener gets every document, and
 * a failure in one does not stop the others. In addDocument, a NonFailingArchivingException marks
 * the mail as unassigned for this listener, while a FailedArchivingException makes the whole
 * delivery count as failed. Exceptions from removeDocument and addRemoveRepoJournalEntry are only
 * printed. shutdown can run more than once: on stop and again on removal.
 */
public interface IMailListener {
    
    /**
     * This method is called by a mailservice if a new document is present.
     * If this listener should not archive this Document a {@link NonFailingArchivingException}
     * must be thrown.
     * If the archiving of this document fails, a {@link FailedArchivingException} must be
     * thrown.
     *
     * @param document The mail document to archive
     * @return The archived document
     * @throws FailedArchivingException This exception is thrown if the
     *         archiving fails.
     *         If the {@link NonFailingArchivingException} is thrown, the
     *         mail will be checked by other listeners.
     */
    ArchivedMailDocument addDocument(MailDocument document)
            throws NonFailingArchivingException, FailedArchivingException;

    /**
     * This method is called by a mailservice if a document should be removed.
     * If this listener should not remove this Document a {@link NonFailingArchivingException}
     * must be thrown.
     * If the removing of this document fails, a {@link FailedArchivingException} must be
     * thrown.
     *
     * @param document The mail document to remove
     * @return The removed document
     * @throws FailedArchivingException This exception is thrown if the
     *         removing fails.
     */
    RemovedMailDocument removeDocument(MailDocument document)
            throws ArchiveException, IOException, FailedArchivingException, NonFailingArchivingException;
    
    /**
     * This method is called by a mailservice to add the information
     * of an already removed document to a (journal) repository.
     *
     * @param document The removed document
     * @throws FailedArchivingException This exception is thrown if adding
     *         the entry fails.
     */
    void addRemoveRepoJournalEntry(RemovedMailDocument document)
            throws NonFailingArchivingException, FailedArchivingException;

    /**
     * This method is called by a mailservice if the mailservice is stopped
     * or if the listener was unregistered from the mailservice, so that
     * the listener can shutdown itself. For example flush caches
     */
    void shutdown();
}
