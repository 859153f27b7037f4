/*
 * Passes the text of a text/plain body part to the shared journal parser. It first tries the
 * content decoder and falls back to the undecoded text when decoding throws an
 * IllegalArgumentException.
 */
package de.brametor.mailarchive.bennoimport.core.services.msjournal;

import de.brametor.mailarchive.bennoimport.core.services.IMailPartHandler;
import de.brametor.mailarchive.bennoimport.core.utils.IContentDecoder;

import jakarta.mail.BodyPart;
import jakarta.mail.MessagingException;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TextPlainMailPartHandler implements IMailPartHandler {

    private static final Logger LOGGER = LogManager.getLogger(TextPlainMailPartHandler.class);
    private final IMicrosoftJournalMailParser parser;
    private final IContentDecoder contentDecoder;

    public TextPlainMailPartHandler(IMicrosoftJournalMailParser parser, IContentDecoder contentDecoder) {
        this.parser = parser;
        this.contentDecoder = contentDecoder;
    }

    @Override
    public boolean canHandle(BodyPart bodyPart) throws MessagingException {
        return bodyPart.isMimeType("text/plain");
    }

    @Override
    public void handle(BodyPart bodyPart) throws MessagingException, IOException {
        // For text/plain parts the mail library returns the content as a String, so toString
        // yields the text itself.
        String contentString = bodyPart.getContent().toString();
        try {
            contentString = contentDecoder.decode(contentString);
        } catch (IllegalArgumentException ex) {
            // Content is not Base64 encoded; fall back to the raw text.
            contentString = bodyPart.getContent().toString();
        }
        // The text parser clears its collected addresses at the start of every parse, so a later
        // text part replaces the results of an earlier one.
        parser.parseTextContent(contentString);
    }
}
