/*
 * Success entry recording that a document was removed from the index for good. Its line is
 * INDEXHARDDELETE followed by the document hash in quotes.
 */
package de.brametor.mailarchive.archive.journal;

import de.brametor.mailarchive.maildocument.MailDocument;

public class RemoveIndexHardDocumentEntry extends DocumentJournalEntry {

	public RemoveIndexHardDocumentEntry(MailDocument document) {
		super(JournalEntryState.SUCCESS, document);
	}
	
	public String getMessage() {
		StringBuilder msgBuilder = new StringBuilder(256);
		msgBuilder.append("INDEXHARDDELETE  \"").append(
				getDocument().getMetaData().getHashHex());
		msgBuilder.append("\": removed from index");
		
		return msgBuilder.toString();
	}
}
