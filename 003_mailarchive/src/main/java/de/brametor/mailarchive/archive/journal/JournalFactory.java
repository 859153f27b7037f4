/*
 * Builds a file system journal, choosing the part-naming strategy from the rotation interval in
 * the journal configuration.
 */
package de.brametor.mailarchive.archive.journal;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.box.IBox;
import de.brametor.mailarchive.archive.box.INameIteratorStrategy;
import de.brametor.mailarchive.archive.utils.NameIteratorUtil;
import de.brametor.mailarchive.config.FSJournalConfig;

import java.io.File;

/**
 * Journalfactory
 * 
 */
public class JournalFactory {

	/**
	 * Throws ArchiveException for a read-only journal whose directory does not exist.
	 */
	public static IJournal createFSJournal(IBox box, FSJournalConfig config, File directory, boolean readonly) throws ArchiveException {
		INameIteratorStrategy strategy = NameIteratorUtil.createNameIteratorStrategy(config.getRotation());
	
		return new FSJournal(box, config, strategy, directory, readonly);
	}
}
