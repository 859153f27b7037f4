/*
 * Journal entry recording that a document was deleted from the index. It is always created in
 * SUCCESS state and hands the removed document's underlying document to the base class; getMessage
 * names it by its full document id.
 */
package de.brametor.mailarchive.archive.journal;

import de.brametor.mailarchive.maildocument.RemovedMailDocument;

public class RemoveIndexDocumentEntry extends DocumentJournalEntry
{
    private RemovedMailDocument removedMailDocument;

    public RemoveIndexDocumentEntry(RemovedMailDocument removedMailDocument) {
        super(JournalEntry.JournalEntryState.SUCCESS, removedMailDocument.getDocument());
        this.removedMailDocument = removedMailDocument;
    }

    @Override
    public String getMessage() {
        StringBuilder builder = new StringBuilder(256);
        // Example: id "box/42" gives INDEXDELETE  "box/42": removed from index, with two spaces
        // after the keyword.
        builder.append("INDEXDELETE  \"").append(removedMailDocument.getFullDocumentId());
        builder.append("\": removed from index");
        return builder.toString();
    }
}
