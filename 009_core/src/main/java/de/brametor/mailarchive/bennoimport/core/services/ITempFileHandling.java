/*
 * Creates temporary files for a mail inside a temp directory, with variants for storage URLs, a
 * gateway header, SMTP addresses or a local file path, each returning the Path; handleTempFile
 * takes such a path with a delete-on-exit flag.
 */
package de.brametor.mailarchive.bennoimport.core.services;

import de.brametor.mailarchive.bennoimport.core.models.Mail;

import java.io.IOException;
import java.nio.file.Path;

public interface ITempFileHandling {
    Path createTempFileForStorageUrlsWithGwHeaderAndUrl(Mail mail, String gwHeader, final String[] storageUrls, final String tempDir) throws IOException;
    Path createTempFileForStorageUrls(Mail mail, final String tempDir) throws IOException;
    Path createTempFileForSMTP(Mail mail, final String tempDir, final String[] smtpAdresses) throws IOException;
    Path createTempFileForLocalFileWithDirPath(Mail mail, String filepath, final String tempDir) throws IOException;
    void handleTempFile(final Path tempFile, final boolean deleteOnExit);
}
