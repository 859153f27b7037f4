package de.brametor.mailarchive.bennoimport.core.services;

import jakarta.mail.BodyPart;
import jakarta.mail.MessagingException;

import java.io.IOException;

/**
 * Callers ask canHandle first and call handle only on a true result. In the journal converter, the
 * first handler that accepts a part gets it.
 */
public interface IMailPartHandler {
    /**
     * Checks if this handler can process the given body part.
     *
     * @param bodyPart The MIME body part to check.
     * @return true if this handler is suitable, false otherwise.
     * @throws MessagingException if there is a problem checking the body part.
     */
    boolean canHandle(BodyPart bodyPart) throws MessagingException;

    /**
     * Handles the given body part.
     *
     * @param bodyPart The MIME body part to handle.
     * @throws MessagingException if there is a messaging error.
     * @throws IOException if there is an I/O error.
     */
    void handle(BodyPart bodyPart) throws MessagingException, IOException;
}
