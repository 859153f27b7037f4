/*
 * Recognises the body part that carries the embedded original mail and passes that mail to a
 * consumer supplied by the caller. This lets the handler keep the shared void handle signature.
 */
package de.brametor.mailarchive.bennoimport.core.services.msjournal;

import de.brametor.mailarchive.bennoimport.core.services.IMailPartHandler;

import jakarta.mail.BodyPart;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Rfc822MailPartHandler implements IMailPartHandler {

    private static final Logger LOGGER = LogManager.getLogger(Rfc822MailPartHandler.class);
    private final Consumer<MimeMessage> originalMessageConsumer;

    public Rfc822MailPartHandler(Consumer<MimeMessage> originalMessageConsumer) {
        this.originalMessageConsumer = originalMessageConsumer;
    }

    @Override
    public boolean canHandle(BodyPart bodyPart) throws MessagingException {
        // isMimeType compares only the primary type and subtype, so content-type parameters do not
        // affect the match.
        return bodyPart.isMimeType("message/rfc822");
    }

    @Override
    public void handle(BodyPart bodyPart) throws MessagingException, IOException {
        LOGGER.debug("Found original message in journal mail.");
        // The content of a message/rfc822 body part is already a MimeMessage
        MimeMessage originalMessage = (MimeMessage) bodyPart.getContent();
        // The consumer runs once per matching part; with the converter's reference setter, a later
        // part replaces an earlier one.
        originalMessageConsumer.accept(originalMessage);
    }
}
