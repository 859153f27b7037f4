/*
 * Contract for writing a mail document into a box as a file and removing it again by repository
 * path; FSMailFile is the file-system implementation.
 */
package de.brametor.mailarchive.mailfile;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.box.IBox;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.maillistener.FailedArchivingException;

import java.io.IOException;
import java.nio.file.InvalidPathException;

/**
 * Creates and deletes the stored file of a mail document.
 */
public interface IMailFile {

    void createMailFile(MailDocument document, IBox box, boolean readOnly) throws FailedArchivingException, ArchiveException;

    void deleteMailFile(String repoPath) throws IOException, InvalidPathException;
}
