/*
 * Rewrites one tag field on a mail's Lucene document and journals the change as a hide or show
 * entry. addTagPairToDocument fetches the document through ReadMailDocument, picks the journal
 * entry from the tag value, swaps the tag field and hands off to addChangedDocumentToIndex. That
 * method stores the document and only then writes the journal entry. Each method has one form that
 * opens and closes its own writer and journal from the command line paths, and one that works on
 * objects the caller opened and must close.
 */
package de.brametor.mailarchive.maildocument;

import de.brametor.mailarchive.commandline.CommandLineParameters;
import de.brametor.mailarchive.index.LuceneIndexManipulate;
import de.brametor.mailarchive.index.LuceneIndexRead;
import de.brametor.mailarchive.journal.FSJournal;
import de.brametor.mailarchive.journal.HideMailEntry;
import de.brametor.mailarchive.journal.JournalEntry;
import de.brametor.mailarchive.journal.ShowMailEntry;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class EditMailDocument implements MailDocument {

	private final static Logger LOGGER = LogManager.getLogger(EditMailDocument.class);

	public EditMailDocument() {
	}

	/**
	 * Opens its own writer on the index path and closes it in the finally block on every path,
	 * including a failed journal write. Returns true only when updateIndex succeeds and the entry
	 * is written; a journal IOException is logged and gives false, and a failed update writes no
	 * journal entry.
	 */
	public boolean addChangedDocumentToIndex(String fieldName, String bennoId, Document document,
			CommandLineParameters clp, JournalEntry journalEntry) {
		
		LuceneIndexManipulate luceneIndexManipulate =  new LuceneIndexManipulate(clp.getIndexPath());
		try {
			if (luceneIndexManipulate.updateIndex(fieldName, bennoId, document)) {
				
				LOGGER.info("Mail Tag " + clp.getTagKey() + ":" + clp.getTagValue() + " added to mail " +  document.get("id"));
							 
				// The journal is opened for the configured year and closed by try-with-resources
				// right after its single entry.
				try (FSJournal journal = new FSJournal(clp.getJournalPath(),String.valueOf(clp.getJournalYear()))) {
					journal.addEntry(journalEntry);
	
				// The journal entry could not be written.
				} catch (IOException journalIOException) {
					LOGGER.error("Failed to write journal entry", journalIOException);
					return false;
				}
				return true;
			}
		} finally {
			luceneIndexManipulate.closeIndex();
		}
		return false;
				
	}
	
	/**
	 * Same flow on a caller-owned writer and journal, neither of which is closed here; a journal
	 * IOException propagates instead of becoming false.
	 */
	public boolean addChangedDocumentToIndex(String fieldName, String bennoId, Document document,
			CommandLineParameters clp, JournalEntry journalEntry, LuceneIndexManipulate luceneIndexManipulate, FSJournal journal) throws IOException{
		
		
		if (luceneIndexManipulate.updateIndex(fieldName, bennoId, document)) {
			
			LOGGER.info("Mail Tag " + clp.getTagKey() + ":" + clp.getTagValue() + " added to mail " +  document.get("id"));
						 
				
			journal.addEntry(journalEntry);

			return true;
		}
		return false;
				
	}

	/**
	 * Returns false, leaving index and journal untouched, when no document matches bennoId in
	 * fieldName. The journal entry is keyed by the document's own id field, not by the lookup
	 * value.
	 */
	public boolean addTagPairToDocument(String fieldName, String bennoId, CommandLineParameters clp, ReadMailDocument readMailDocument) {
		
		Document document = readMailDocument.getMailDocument(fieldName, bennoId, clp.getIndexPath());

		if (null == document) {
			return false;
		}
		System.out.println(document.get("invisible"));
		
		JournalEntry journalEntry;
		
		// Tag value "1" hides the mail, any other value shows it.
		try {
			if (clp.getTagValue().equals("1")){	
			
				 journalEntry = new HideMailEntry(document.get("id"));
				
				
			} else {
					journalEntry = new ShowMailEntry(document.get("id"));
					
			}
			
			
		} catch (java.lang.NullPointerException ex) {
			
			// No tag value given: record a show entry.
			journalEntry = new ShowMailEntry(document.get("id"));
		}
		
		// A null tag value builds no field, so the old tag is removed and nothing replaces it;
		// otherwise the field is stored and analyzed under the tag key.
		Field field = null == clp.getTagValue() ? null : new Field(clp.getTagKey(), clp.getTagValue(), Field.Store.YES, Field.Index.ANALYZED);
		document.removeField(clp.getTagKey());
		if (null != field) {
			document.add(field);
		}
		
		return addChangedDocumentToIndex(fieldName, bennoId, document, clp, journalEntry);
	}
	
	/**
	 * Reads through the given reader and passes the given writer and journal on, so the caller can
	 * keep all three open across many mails.
	 */
	public boolean addTagPairToDocument(String fieldName, String bennoId, CommandLineParameters clp, ReadMailDocument readMailDocument, LuceneIndexRead luceneIndexRead, LuceneIndexManipulate luceneIndexManipulate, FSJournal journal) throws IOException{
		
		Document document = readMailDocument.getMailDocument(fieldName, bennoId, luceneIndexRead);

		if (null == document) {
			return false;
		}
		System.out.println(document.get("invisible"));
		
		JournalEntry journalEntry;
		
		// Tag value "1" hides the mail, any other value shows it.
		try {
			if (clp.getTagValue().equals("1")){	
			
				 journalEntry = new HideMailEntry(document.get("id"));
				
				
			} else {
					journalEntry = new ShowMailEntry(document.get("id"));
					
			}
			
			
		} catch (java.lang.NullPointerException ex) {
			
			// No tag value given: record a show entry.
			journalEntry = new ShowMailEntry(document.get("id"));
		}
		
		Field field = null == clp.getTagValue() ? null : new Field(clp.getTagKey(), clp.getTagValue(), Field.Store.YES, Field.Index.ANALYZED);
		document.removeField(clp.getTagKey());
		if (null != field) {
			document.add(field);
		}
		
		return addChangedDocumentToIndex(fieldName, bennoId, document, clp, journalEntry, luceneIndexManipulate, journal);
	}

}
