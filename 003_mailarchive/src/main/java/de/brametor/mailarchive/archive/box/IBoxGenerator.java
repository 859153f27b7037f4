/*
 * Contract a box generator offers to the archive: adding and removing documents, journaling a
 * removal, and access to its holder, state, configuration and individual boxes by name.
 * BoxGenerator, the implementation shown, never throws the NonFailingArchivingException allowed on
 * addDocument, since its own signature omits it.
 */
package de.brametor.mailarchive.archive.box;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.config.BoxGeneratorConfig;
import de.brametor.mailarchive.config.ConfigurationException;
import de.brametor.mailarchive.maildocument.ArchivedMailDocument;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.maildocument.RemovedMailDocument;
import de.brametor.mailarchive.maillistener.FailedArchivingException;
import de.brametor.mailarchive.maillistener.NonFailingArchivingException;

public interface IBoxGenerator {
	ArchivedMailDocument addDocument(MailDocument document) throws FailedArchivingException,
			NonFailingArchivingException;

	RemovedMailDocument removeDocument(MailDocument document, String mode) throws ArchiveException,
	FailedArchivingException;
	
	public void addRemoveRepoJournalEntry(MailDocument myDoc) throws FailedArchivingException;
	
	public IBoxHolder getBoxHolder();
	public BoxGeneratorState getState();
	
	public void shutdown();
	public void configure(BoxGeneratorConfig config) throws ConfigurationException;
	public BoxGeneratorConfig getBoxGeneratorConfig();
	public IBox getBox(String boxName) throws ArchiveException;
}
