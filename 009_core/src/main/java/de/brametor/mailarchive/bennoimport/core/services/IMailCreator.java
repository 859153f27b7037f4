/*
 * Converts a mail input stream into a Mail; MailCreator reads headers, then body, then assembles
 * the full mail.
 */
package de.brametor.mailarchive.bennoimport.core.services;

import de.brametor.mailarchive.bennoimport.core.models.Mail;

import java.io.IOException;
import java.io.InputStream;

public interface IMailCreator {
    Mail convertInputStreamToMail(InputStream mailInputStream) throws IOException;

}
