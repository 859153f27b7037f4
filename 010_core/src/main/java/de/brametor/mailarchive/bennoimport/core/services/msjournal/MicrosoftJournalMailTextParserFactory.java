/*
 * Returns a new text parser on every call, so each caller gets independent address state.
 */
package de.brametor.mailarchive.bennoimport.core.services.msjournal;

public class MicrosoftJournalMailTextParserFactory implements IMicrosoftJournalMailParserFactory {
    @Override
    public IMicrosoftJournalMailParser createParser() {
        return new MicrosoftJournalMailTextParser();
    }
}
