/*
 * Success entry recording a soft removal of a document from the index. Its line is INDEXSOFTDELETE
 * with the document hash in quotes.
 */
package de.brametor.mailarchive.archive.journal;

import de.brametor.mailarchive.maildocument.MailDocument;

public class RemoveIndexSoftDocumentEntry extends DocumentJournalEntry {

	public RemoveIndexSoftDocumentEntry(MailDocument document) {
		super(JournalEntryState.SUCCESS, document);
	}
	
	public String getMessage() {
		StringBuilder msgBuilder = new StringBuilder(256);
		msgBuilder.append("INDEXSOFTDELETE  \"").append(
				getDocument().getMetaData().getHashHex());
		msgBuilder.append("\": soft removed from index");
		
		return msgBuilder.toString();
	}
}
