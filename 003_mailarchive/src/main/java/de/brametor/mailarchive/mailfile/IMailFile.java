/*
 * Contract for writing a mail document from a box into its own file and deleting it later by
 * repository path; the document id is not passed, so implementations carry it themselves.
 */
package de.brametor.mailarchive.mailfile;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.box.IBox;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.maillistener.FailedArchivingException;

import java.io.IOException;

public interface IMailFile {

	void createMailFile(MailDocument document, IBox box, boolean readOnly) throws FailedArchivingException, ArchiveException;

	void deleteMailFile(String repoPath) throws IOException;
}
