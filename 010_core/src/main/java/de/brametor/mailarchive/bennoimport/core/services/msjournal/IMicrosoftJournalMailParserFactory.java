/*
 * Supplies parser instances, so each conversion can hold its own state.
 */
package de.brametor.mailarchive.bennoimport.core.services.msjournal;

public interface IMicrosoftJournalMailParserFactory {
    IMicrosoftJournalMailParser createParser();
}
