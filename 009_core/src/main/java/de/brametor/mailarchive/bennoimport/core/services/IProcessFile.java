/*
 * Processes a Mail into a path string or a byte stream; the two processFile overloads differ by
 * whether storage URLs are passed, and both may throw the unchecked FileIsAlreadyWrittenException
 * besides IOException.
 */
package de.brametor.mailarchive.bennoimport.core.services;

import de.brametor.mailarchive.bennoimport.core.exceptions.FileIsAlreadyWrittenException;
import de.brametor.mailarchive.bennoimport.core.models.Mail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public interface IProcessFile {

    String processFile(Mail mail, String filePath, String[] storageUrls, String checksum) throws FileIsAlreadyWrittenException, IOException;
    ByteArrayOutputStream processStreamFromParts(Mail mail) throws IOException;


    String processFile(Mail mail, String filePath, String checksum) throws FileIsAlreadyWrittenException, IOException;
    ByteArrayOutputStream processStreamFullFromFullMail(Mail mail) throws IOException;
}
