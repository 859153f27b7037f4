package de.brametor.mailarchive.archive.box;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.journal.IJournal;
import de.brametor.mailarchive.config.BoxConfig;
import de.brametor.mailarchive.maildocument.ArchivedMailDocument;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.maildocument.RemovedMailDocument;
import de.brametor.mailarchive.maillistener.FailedArchivingException;

import java.util.Map;

public interface IBox {
    /**
     * Written as the "state" attribute of boxstate.xml, so renaming a constant breaks reading
     * existing files.
     */
    public enum BOXSTATE {
	OPEN, CLOSED
    }
    public enum CompressionType {
	none, gzip, bzip2
    }
    public BoxConfig getBoxConfig();
    public String getIdentifier();
    public IBoxHolder getBoxHolder();
    /**
     * Adds a Document to the Box
     * 
     * @param document
     *            The document to be added.
     */
    ArchivedMailDocument addDocument(MailDocument document, Map<String, BoxState> boxes)
	    throws FailedArchivingException, ArchiveException;

	/**
	 * Receives the generator's full identifier-to-state map, not just this box's entry.
	 */
	RemovedMailDocument removeDocument(MailDocument document, Map<String, BoxState> boxes, String mode);

	public void addRemoveRepoJournalEntry(MailDocument myDoc);

    // id is box:hashhex followed by the hex duplicate number
    MailDocument getDocument(MailDocumentId documentId);

    /**
     * Closes the box for writing
     * 
     */
    String closeBox();

    public IJournal getJournal();
    public String getRepoPath();
	public boolean exists();
}
