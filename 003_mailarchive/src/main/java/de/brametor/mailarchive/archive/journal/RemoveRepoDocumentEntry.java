/*
 * Success entry recording that a document was deleted from the repository. Its line is REPODELETE
 * with the document hash in quotes.
 */
package de.brametor.mailarchive.archive.journal;

import de.brametor.mailarchive.maildocument.MailDocument;

public class RemoveRepoDocumentEntry extends DocumentJournalEntry {

	public RemoveRepoDocumentEntry(MailDocument document) {
		super(JournalEntryState.SUCCESS, document);
		
	}

	public String getMessage() {
		StringBuilder msgBuilder = new StringBuilder(256);
		msgBuilder.append("REPODELETE  \"").append(
				getDocument().getMetaData().getHashHex());
		msgBuilder.append("\": removed from repo");
		return msgBuilder.toString();
	}
}
