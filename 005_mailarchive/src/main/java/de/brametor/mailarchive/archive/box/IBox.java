/*
 * Describes a single archive box: its config and identifier, adding and removing mail documents
 * against the generator's shared box-state map, fetching documents by MailDocumentId, its journal
 * and repository path. closeBox() returns a string that the generator records in a
 * ClosedBoxJournalEntry. The enums give the box lifecycle states and the supported compression
 * kinds.
 */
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
	 * The generator allows at most one OPEN box per state, and restores it as the current box on
	 * load.
	 */
	public static enum BOXSTATE {
		OPEN, CLOSED;
	}

	public static enum CompressionType {
		none, gzip, bzip2;
	}

	public BoxConfig getBoxConfig();

	public String getIdentifier();

	public IBoxHolder getBoxHolder();

	public ArchivedMailDocument addDocument(MailDocument document,
			Map<String, BoxState> map) throws FailedArchivingException,
			ArchiveException;

	public RemovedMailDocument removeDocument(MailDocument document, Map<String, BoxState> boxes);

	public void addRemoveRepoJournalEntry(RemovedMailDocument document);

	public MailDocument getDocument(MailDocumentId documentId);

	public MailDocument getFullDocument(MailDocumentId documentId);

	/**
	 * The returned value is stored by the generator as the closed box's hash in the next box's
	 * journal.
	 */
	public String closeBox();

	public IJournal getJournal();

	public String getRepoPath();

	public boolean exists();
}
