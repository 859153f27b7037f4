/*
 * Contract for a stateful parser: feed it report text, then read the collected addresses.
 */
package de.brametor.mailarchive.bennoimport.core.services.msjournal;

import de.brametor.mailarchive.bennoimport.core.models.MicrosoftJournalingMail;

public interface IMicrosoftJournalMailParser {
    void parseTextContent(String content);

    MicrosoftJournalingMail getParsedMailData();
}
