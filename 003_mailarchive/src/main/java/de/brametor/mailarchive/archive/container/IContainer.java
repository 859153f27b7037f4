/*
 * Contract for one container inside a container archive. A container tests mails against its own
 * condition via doesMatch, stores or removes them through its box generator, and keeps an index
 * whose version it reports. The generator calls addDocument and removeDocument on every container
 * and reads a NonFailingArchivingException as "mail not for this container". isScidActive and
 * getIdentifier drive the generator's SCID check.
 */
package de.brametor.mailarchive.archive.container;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.IArchive;
import de.brametor.mailarchive.archive.box.IBox;
import de.brametor.mailarchive.archive.box.IBoxGenerator;
import de.brametor.mailarchive.archive.box.IBoxHolder;
import de.brametor.mailarchive.config.ConfigurationException;
import de.brametor.mailarchive.config.ContainerConfig;
import de.brametor.mailarchive.maildocument.ArchivedMailDocument;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.maildocument.MailMetaData;
import de.brametor.mailarchive.maildocument.RemovedMailDocument;
import de.brametor.mailarchive.maillistener.FailedArchivingException;
import de.brametor.mailarchive.maillistener.NonFailingArchivingException;

import java.io.IOException;

import org.apache.lucene.util.Version;

public interface IContainer extends IBoxHolder {

	IArchive getArchive();
	
	String getIdentifier();
	
	boolean isReadOnly();
	
	ArchivedMailDocument addDocument(MailDocument document) throws FailedArchivingException, NonFailingArchivingException;

	RemovedMailDocument removeDocument(MailDocument document, String mode) throws ArchiveException, FailedArchivingException, IOException, NonFailingArchivingException; 
	
	boolean doesMatch(MailMetaData metaData);

	void close();
	
	boolean isScidActive();

	String getState();

	IBox getBox(String boxInternalName) throws ArchiveException;

	Version getIndexVersion();

	boolean optimizeIndex();

	IBoxGenerator getBoxGenerator();

	void configure(ContainerConfig container) throws ConfigurationException;

    /**
     * The shown implementation returns true whether or not the mail matched, and the shown caller
     * ignores the value.
     */
    boolean addRemoveRepoJournalEntry(MailDocument document) throws FailedArchivingException;

}
