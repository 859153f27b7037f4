/*
 * Deletes a mail from the Lucene index or from the file repository, writing a journal entry before
 * each deletion is carried out. removeIndexEntry checks through ReadMailDocument that the document
 * exists and then removes it with the given writer; removeRepoEntry lets ReadMailDocument compute
 * the paths and deletes the file and its folders. removeOrphanMailInIndex walks the index document
 * numbers and feeds entries whose repository file is missing into removeIndexEntry. The overloads
 * differ only in whether the reader and journal are opened here or passed in by the caller.
 */
package de.brametor.mailarchive.maildocument;

import de.brametor.mailarchive.commandline.CommandLineParameters;
import de.brametor.mailarchive.index.LuceneIndexManipulate;
import de.brametor.mailarchive.index.LuceneIndexRead;
import de.brametor.mailarchive.journal.DeleteOrphanIndexEntry;
import de.brametor.mailarchive.journal.FSJournal;
import de.brametor.mailarchive.journal.JournalEntry;
import de.brametor.mailarchive.repo.RemoveDirectoriesRepo;
import de.brametor.mailarchive.repo.RemoveMailRepo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;

public class RemoveMailDocument implements MailDocument {

	private static final Logger LOGGER = LogManager.getLogger(RemoveMailDocument.class);

	public RemoveMailDocument() {
	}

	/**
	 * The writer is supplied by the caller and not closed here, while the lookup opens and closes
	 * its own reader on the index path. The journal entry is written before removal, so it stays
	 * in the journal even if removeDocumentInIndex returns false or throws.
	 */
	public boolean removeIndexEntry(String fieldName, String bennoId, CommandLineParameters clp,
			JournalEntry journalEntry, ReadMailDocument readMailDocument, LuceneIndexManipulate luceneIndexManipulater) throws IOException {

		Document document = readMailDocument.getMailDocument(fieldName, bennoId, clp.getIndexPath());

		// Mail cannot be read
		if (null == (document)) {
			return false;
		}

		try (FSJournal journal = new FSJournal(clp.getJournalPath(),String.valueOf(clp.getJournalYear()))) {
			
			journal.addEntry(journalEntry);
			return luceneIndexManipulater.removeDocumentInIndex(fieldName, bennoId);
			
		} 
		
				
	}
	
	public boolean removeIndexEntry(String fieldName, String bennoId, CommandLineParameters clp,
			JournalEntry journalEntry, ReadMailDocument readMailDocument, LuceneIndexManipulate luceneIndexManipulater, LuceneIndexRead luceneIndexRead) throws IOException {

		Document document = readMailDocument.getMailDocument(fieldName, bennoId, luceneIndexRead);

		// Mail cannot be read
		if (null == (document)) {
			return false;
		}

		try (FSJournal journal = new FSJournal(clp.getJournalPath(),String.valueOf(clp.getJournalYear()))) {
			
			journal.addEntry(journalEntry);
			return luceneIndexManipulater.removeDocumentInIndex(fieldName, bennoId);
			
		} 
		
				
	}
	
	/**
	 * Nothing is opened or closed here, so this form suits loops over many ids with one reader,
	 * writer and journal.
	 */
	public boolean removeIndexEntry(String fieldName, String bennoId, CommandLineParameters clp,
			JournalEntry journalEntry, ReadMailDocument readMailDocument, LuceneIndexManipulate luceneIndexManipulater, LuceneIndexRead luceneIndexRead, FSJournal journal) throws IOException {

		Document document = readMailDocument.getMailDocument(fieldName, bennoId, luceneIndexRead);

		// Mail cannot be read
		if (null == (document)) {
			return false;
		}

		journal.addEntry(journalEntry);
		return luceneIndexManipulater.removeDocumentInIndex(fieldName, bennoId);
		
	}

	/**
	 * loadPathinfo fills the shared ReadMailDocument; mailPath plus fileToDelete yields the same
	 * path as getBennofilePath because mailPath ends with a slash. The file is removed before
	 * deleteDirectory runs on its folder, and the journal entry is written before both.
	 */
	public void removeRepoEntry(String bennoId, CommandLineParameters clp, JournalEntry journalEntry, ReadMailDocument readMailDocument) throws IOException{
		
		readMailDocument.loadPathinfo(bennoId, clp);
		Path bennofilePath = Paths.get(readMailDocument.getBennofilePath());
		Path actualDirectory = Paths.get(readMailDocument.getMailPath());

		try (FSJournal journal = new FSJournal(clp.getJournalPath(),String.valueOf(clp.getJournalYear()))) {

			journal.addEntry(journalEntry);
			Path fileToDeletePath = Paths.get(readMailDocument.getMailPath()
					+ readMailDocument.getFileToDelete());
			RemoveMailRepo.removeMailInRepo(fileToDeletePath);
			RemoveDirectoriesRepo.deleteDirectory(actualDirectory, readMailDocument.getBoxYear());
		} 

	}
	
	public void removeRepoEntry(String bennoId, CommandLineParameters clp, JournalEntry journalEntry, ReadMailDocument readMailDocument, FSJournal journal) throws IOException{
	
	readMailDocument.loadPathinfo(bennoId, clp);
	Path actualDirectory = Paths.get(readMailDocument.getMailPath());
	
	journal.addEntry(journalEntry);
	Path fileToDeletePath = Paths.get(readMailDocument.getMailPath()
	+ readMailDocument.getFileToDelete());
	RemoveMailRepo.removeMailInRepo(fileToDeletePath);
	RemoveDirectoriesRepo.deleteDirectory(actualDirectory, readMailDocument.getBoxYear());

	}
	
	/**
	 * maxDoc is one past the largest document number, so every number from 0 to maxDoc - 1 is
	 * read, and entries whose id the search no longer finds are skipped. Each orphan goes through
	 * the six-argument removeIndexEntry, which opens its own lookup reader and journal per mail
	 * while the given writer is shared.
	 */
	public void removeOrphanMailInIndex(ReadMailDocument readMailDocument, CommandLineParameters clp, LuceneIndexRead luceneIndexRead, LuceneIndexManipulate luceneIndexManipulater)
			throws IOException {

	    	Integer numDocs = luceneIndexRead.getLuceneIndexReader().maxDoc();
			for(int i = 0; i<numDocs;i++){
				
				Document doc = luceneIndexRead.getDocumentByDocID(i);
				
				if (!luceneIndexRead.existsMailDocument("id", doc.get("id"))){
				continue;
				}
					
			String bennoId = doc.get("id"); 
			// The id read from the document is split into box and file path exactly as for a
			// direct removal, overwriting the paths left in readMailDocument by the previous
			// document.
			readMailDocument.loadPathinfo(bennoId, clp);
			Path bennodocument = Paths.get(readMailDocument.getBennofilePath());
			
		
				// Index entry without a mail file in the repository
				if (!Files.exists(bennodocument)) {
					LOGGER.info("Orphaned mail deleted: " + bennoId);
					removeIndexEntry("id",bennoId, clp, new DeleteOrphanIndexEntry(bennoId), readMailDocument, luceneIndexManipulater);
				}
			}

	}
}
