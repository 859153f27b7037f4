/*
 * Stores mail documents as files under the box's repository directory, one numbered file per
 * distinct copy, and refuses a document whose content matches a file already stored under the same
 * base path. doAddOrGetDocument serves both paths. addDocument calls it with saving on: it creates
 * directories as needed, runs the duplicate check, picks the first free file name, writes the mail
 * and journals the success. getDocument calls it with saving off to look up an existing copy.
 * Duplicates and failed writes are journaled only on the saving path.
 */
package de.brametor.mailarchive.archive.box;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.PermissionDeniedException;
import de.brametor.mailarchive.archive.journal.ArchivingFailedEntry;
import de.brametor.mailarchive.archive.journal.DuplicateDocumentEntry;
import de.brametor.mailarchive.archive.journal.SuccessfullyArchivedEntry;
import de.brametor.mailarchive.config.IFSBoxConfig;
import de.brametor.mailarchive.maildocument.DocumentId;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.maillistener.DocumentAlreadyArchivedException;
import de.brametor.mailarchive.maillistener.FailedArchivingException;
import de.brametor.mailarchive.maillistener.NonFailingArchivingException;
import de.brametor.mailarchive.utils.ConversionUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Boxes implementation which stores repositories as folders in the filesystem.
 * Added documents are not indexed.
 */
public abstract class AbstractFSBennoBox extends AbstractFSBox {
	private static final Logger LOGGER = Logger
			.getLogger(AbstractFSBennoBox.class);

	public AbstractFSBennoBox(IBoxHolder boxHolder, IFSBoxConfig config,
			boolean readOnly) throws ArchiveException {
		super(boxHolder, config, readOnly);
	}

	public AbstractFSBennoBox(IBoxHolder boxHolder, IFSBoxConfig config,
			String identifier, boolean readOnly) throws ArchiveException {
		super(boxHolder, config, identifier, readOnly);
	}

	/**
	 * The file base comes from the superclass's getFileBaseForId, so the stored layout depends on
	 * the subclass's getDocumentName.
	 */
	private DocumentId doAddOrGetDocument(MailDocument document,
			boolean saveDocument) throws FailedArchivingException,
			NonFailingArchivingException, DocumentAlreadyArchivedException {

		// Without saveDocument only the duplicate check is done: a stored
		// duplicate raises DocumentAlreadyArchivedException, otherwise null
		// is returned.
		String fileBase = getFileBaseForId(document.getMetaData());
		File fileBaseFile = new File(fileBase);
		File directory = fileBaseFile.getParentFile();
		// When only looking up, a missing directory means nothing is stored, so null is returned
		// and nothing is created. When saving, checkDirectory first validates or creates the
		// repository root; the mkdirs result is ignored because the next check tests existence
		// directly.
		if (!directory.exists()) {
			if (!saveDocument)
				return null;
			checkDirectory();
			directory.mkdirs();
		}
		if (!directory.exists()) {
			throw new FailedArchivingException(document,
					"Directory \"" + directory.getAbsolutePath()
							+ "\" cound not be created");
		}
		// listFiles returns null if the directory cannot be listed, which is turned into a
		// FailedArchivingException.
		final File[] previousMails = getPreviousEmails(fileBase, directory);
		if (previousMails == null)
			throw new FailedArchivingException(document, "Files is null for"
					+ " directory \"" + directory.getAbsolutePath() + "\"");
		DocumentId documentId = null;
		// This check runs before the saveDocument test, so a lookup also finds a stored copy; the
		// exception then carries it to getDocument.
		failWhenAlreadyAdded(document, previousMails, saveDocument);

		int duplicateId = 0;
		// The candidate name is the file base, then the hex form of the counter, then the box's
		// compression suffix.
		File mailFile = new File(fileBaseFile + ConversionUtil.fromIntToHex(duplicateId)
				+ getCompressionSuffix());

		if (!saveDocument)
			return null;

		// Find the first unused file name
		while (mailFile.exists()) {
			// The counter rises until a name is unused. Reaching this point means no existing file
			// matched the content. For example, if differing copies exist with counters 0 and 1,
			// the new mail gets counter 2, and that counter goes into the DocumentId.
			mailFile = new File(fileBaseFile + ConversionUtil.fromIntToHex(++duplicateId)
					+ getCompressionSuffix());
		}
		saveDocument(document, mailFile);
		documentId = new DocumentId(getBoxHolder(), document, duplicateId);
		addJournalEntry(documentId);

		return documentId;
	}

	private File[] getPreviousEmails(final String fileBase, File directory) {
		return directory.listFiles(new FileFilter() {
			@Override
			public boolean accept(final File pathname) {
				// Absolute paths are compared because the file base is built from the absolute
				// repository directory. Every file whose path begins with the base is checked,
				// including all numbered copies.
				return pathname.getAbsolutePath().startsWith(fileBase);
			}
		});
	}

	private void failWhenAlreadyAdded(final MailDocument document,
			final File[] previousMails, final boolean journalDuplicate)
			throws DocumentAlreadyArchivedException {
			// Files that vanish or cannot be read are logged at info and skipped, so they never
			// count as duplicates. A PermissionDeniedException is wrapped in a RuntimeException
			// and propagates.
			for (final File previousMail : previousMails) {
				try {
					// Compare with the stored mail, a match raises
					// DocumentAlreadyArchivedException
					if (document.equalsBenno(getInStream(previousMail))) {
						// When saving, the journal records the path relative to the repository directory.
						if (journalDuplicate)
						getJournal().addEntry(
								new DuplicateDocumentEntry(document,
										previousMail.getAbsolutePath()
												.replace(
														getRepositoryDirectory()
																.getAbsolutePath()
																+ File.separator,
														"")));
						// The message and the journal entry show the path relative to the
						// repository directory, obtained by removing its absolute path and a
						// separator.
						throw new DocumentAlreadyArchivedException(
								document, "Duplicate of \""
										+ previousMail.getAbsolutePath()
												.replace(
														getRepositoryDirectory()
																.getAbsolutePath()
																+ File.separator,
														"") + "\"");
					}
				} catch (final FileNotFoundException ex) {
					// Directory listed this mailfile, but it vanished
					LOGGER.info("Directory listed mailfile vanished", ex);
				} catch (final IOException ex) {
					// problem reading this mailfile
					LOGGER.info("Directory listed mailfile not readable", ex);
				} catch (PermissionDeniedException e) {
					throw new RuntimeException(e);
				}
			}
	}

	private void addJournalEntry(DocumentId documentId) {
		getJournal().addEntry(new SuccessfullyArchivedEntry(documentId));
	}

	private void saveDocument(final MailDocument document, final File mailFile)
			throws FailedArchivingException {
		// The static getOutStream(File) picks compression from the file name's ending, which
		// matches the suffix getCompressionSuffix added to the name.
		try {
			// Save the mail to the given file
			document.saveBennoMail(getOutStream(mailFile));
		} catch (final IOException ex) {

			// Write an error message to the journal
			getJournal().addEntry(new ArchivingFailedEntry(document, ex));

			// The failure is journaled before logging and rethrowing with the IOException as
			// cause.
			LOGGER.fatal("Error writing mail to archive", ex);
			throw new FailedArchivingException(document,
					"Error writing mail to archive", ex);
		}
	}

	@Override
	public DocumentId addDocument(MailDocument document)
			throws FailedArchivingException, NonFailingArchivingException,
			DocumentAlreadyArchivedException {
		return doAddOrGetDocument(document, true);
	}

	/**
	 * Returns null both when no copy is stored and on any archiving failure. For a stored copy,
	 * the id is built only from the box holder and the mail, without a copy counter.
	 */
	@Override
	public DocumentId getDocument(MailDocument document) {
		try {
			return doAddOrGetDocument(document, false);
		} catch (DocumentAlreadyArchivedException e) {
			return new DocumentId(getBoxHolder(), e.getMail());
		} catch (FailedArchivingException e) {
			return null;
		} catch (NonFailingArchivingException e) {
			return null;
		}
	}

}
