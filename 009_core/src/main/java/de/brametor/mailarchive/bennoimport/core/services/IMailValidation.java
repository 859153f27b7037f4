/*
 * Creates a Mail from an input stream wrapped in Optional, so an implementation can yield no mail
 * without null.
 */
package de.brametor.mailarchive.bennoimport.core.services;

import de.brametor.mailarchive.bennoimport.core.models.Mail;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

public interface IMailValidation {
    Optional<Mail> createMail(InputStream mailInputStream) throws IOException;
}
