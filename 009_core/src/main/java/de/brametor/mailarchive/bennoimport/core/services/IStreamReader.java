/*
 * Reads a mail in two calls on the same stream: readMailHeaders first, then readMailBody with the
 * position taken from the returned MailHeadersResult, as MailCreator does.
 */
package de.brametor.mailarchive.bennoimport.core.services;

import de.brametor.mailarchive.bennoimport.core.models.MailHeadersResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public interface IStreamReader {
    MailHeadersResult readMailHeaders(final InputStream mailInputStream) throws IOException;


    ByteArrayOutputStream readMailBody(InputStream mailInputStream, int currentByteOfMail) throws IOException;
}
