/*
 * Contract through which callers archive and remove mail documents without choosing a box
 * themselves; the implementation selects the current box. It also gives access to the box holder,
 * the persisted generator state and the config, lets callers reload the state through configure,
 * and looks up any box by name. shutdown ends use of the box holder.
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

	public ArchivedMailDocument addDocument( MailDocument document) throws FailedArchivingException, NonFailingArchivingException;
	public RemovedMailDocument removeDocument( MailDocument document) throws ArchiveException, FailedArchivingException;
	public void addRemoveRepoJournalEntry( RemovedMailDocument document ) throws FailedArchivingException;

	public IBoxHolder getBoxHolder();
	public BoxGeneratorState getState();

	public void shutdown();

	public void configure( BoxGeneratorConfig config ) throws ConfigurationException;
	public BoxGeneratorConfig getBoxGeneratorConfig();

	/**
	 * Returns a box for any name, including one not yet recorded in the state.
	 */
	public IBox getBox( String boxName ) throws ArchiveException;
}
