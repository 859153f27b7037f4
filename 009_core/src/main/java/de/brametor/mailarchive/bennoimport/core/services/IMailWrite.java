/*
 * Writes a Mail in two forms, built from its parts or from the full mail, each either under a
 * directory path with a checksum and index, returning a String, or into a byte stream.
 */
package de.brametor.mailarchive.bennoimport.core.services;

import de.brametor.mailarchive.bennoimport.core.models.Mail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public interface IMailWrite {
    String writeMailFromParts(String dirPath, Mail mail, String checksum, int index) throws IOException;

    ByteArrayOutputStream writeMailIntoStreamFromParts(Mail mail) throws IOException;

    String writeFullMail(String dirPath, Mail mail, String checksum, int index) throws IOException;

    ByteArrayOutputStream writeMailIntoStreamFullMail(Mail mail) throws IOException;
}
