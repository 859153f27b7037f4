/*
 * Contract for a mail index bound to its box holder: mails are added and removed through archived
 * or removed mail documents, failures surface as FailedArchivingException, and the index exposes
 * its directory, path, version and identifier. configure rejects unusable configuration with
 * ConfigurationException, and close releases the index.
 */
package de.brametor.mailarchive.index;

import de.brametor.mailarchive.archive.box.IBoxHolder;
import de.brametor.mailarchive.config.ConfigurationException;
import de.brametor.mailarchive.config.IIndexConfig;
import de.brametor.mailarchive.maildocument.ArchivedMailDocument;
import de.brametor.mailarchive.maildocument.RemovedMailDocument;
import de.brametor.mailarchive.maillistener.FailedArchivingException;

import java.io.IOException;

import org.apache.lucene.store.Directory;
import org.apache.lucene.util.Version;

/**
 * Interface for all index classes.
 *
 */
public interface IIndex {

	IIndexConfig getConfig();
	IBoxHolder getBoxHolder();
	String getIdentifier();
	void addDocument(ArchivedMailDocument mailId) throws FailedArchivingException;
	void removeDocument(RemovedMailDocument document, String mode) throws FailedArchivingException, IOException;
	boolean optimize();
	Directory getDirectory();
	String getIndexPathString();
	Version getVersion();
	void close();
	void configure(IIndexConfig index) throws ConfigurationException;
}
