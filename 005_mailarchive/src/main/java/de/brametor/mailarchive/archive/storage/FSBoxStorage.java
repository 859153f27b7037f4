/*
 * Stores each mail as a file whose path comes from its hash: the hex hash is split into a fixed
 * number of fixed-length directory levels under either the repository directory or a per-box
 * storage path. ensureReadyFor checks the repository directory and creates the mail's parent
 * directories before writing. getOutStream picks the first free duplicate number, while
 * getInStream and hasDocument rebuild the same path from the id's stored duplicate number. All
 * paths come from getFileBaseForHashHex, so reads find files only under the same configuration
 * that wrote them.
 */
package de.brametor.mailarchive.archive.storage;

import de.brametor.mailarchive.archive.RuntimeArchiveException;
import de.brametor.mailarchive.archive.box.IBox;
import de.brametor.mailarchive.archive.box.MailDocumentId;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.maildocument.MailMetaData;
import de.brametor.mailarchive.maillistener.FailedArchivingException;
import de.brametor.mailarchive.utils.ConversionUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FSBoxStorage implements IBennoStorage
{
	private final static Logger LOGGER = LogManager.getLogger(FSBoxStorage.class);

	private final File repositoryDirectory;
	/**
	 * Number of hash characters per directory level; with subdirs levels the hash must be at least
	 * dirLength times subdirs long, or substring throws StringIndexOutOfBoundsException.
	 */
	private final int dirLength;
	private final int subdirs;
	private final String nameSuffix;
	private final String storagePath;

	public FSBoxStorage(final int dirLength, final File repositoryDirectory, final int subdirs,
						final String nameSuffix, final String storagePath)
	{
		this.repositoryDirectory = repositoryDirectory;
		this.dirLength = dirLength;
		this.subdirs = subdirs;
		this.nameSuffix = nameSuffix;
		this.storagePath = storagePath;
	}

	@Override
	public boolean exists()
	{
		return false;
	}

	@Override
	public void ensureReadyFor(final MailDocument document, final String boxName) throws FailedArchivingException
	{
		String fileBase = this.getFileBaseForId(document.getMetaData(), boxName);
		File fileBaseFile = new File(fileBase);
		File directory = fileBaseFile.getParentFile();
		// The repository directory is checked even when storagePath sends mails elsewhere. The
		// result of mkdirs is not used; the exists check after it also accepts a directory that
		// was already there.
		this.checkDirectory();
		directory.mkdirs();
		if (!directory.exists()) {
			throw new FailedArchivingException(document, "Directory \"" + directory.getAbsolutePath()
					+ "\" could not be created");
		}
	}

	private String getFileBaseForId(final MailMetaData mailMetaData, final String boxName)
	{
		final String hashHex = mailMetaData.getHashHex();
		return this.getFileBaseForHashHex(hashHex, boxName);
	}

	private String getFileBaseForHashHex(String remainingIdName, final String boxName)
	{
		// use the configured storage path unless it is "none", otherwise the repository directory
		String resolvedStoragePath = getRepositoryDirectory().getAbsolutePath();
		// The literal "none" is the only value that keeps the repository directory; any other
		// value becomes a base directory with the box name appended.
		if (!this.storagePath.equals("none")) {
			String psp = this.storagePath + "/" + boxName;
			LOGGER.debug("Mail will be stored in storagePath: " + psp + " instead of directory: " + resolvedStoragePath);
			resolvedStoragePath = psp;
		}
		final StringBuffer fileBase = new StringBuffer(resolvedStoragePath);
		// Example: dirLength 2, subdirs 2 and hash "a1b2c3d4" give base/a1/b2/c3d4, and the
		// leftover part of the hash becomes the file-name prefix.
		for (int i = 0; i < this.subdirs; i++) {
			fileBase.append(File.separator).append(remainingIdName.substring(0, this.dirLength));
			remainingIdName = remainingIdName.substring(this.dirLength);
		}
		fileBase.append(File.separator).append(remainingIdName);
		return fileBase.toString();
	}

	@Override
	public OutputStream getOutStream(final MailDocumentId documentIding, IBox.CompressionType comp) throws FileNotFoundException
	{
		final String fileBaseFile = this.getFileBaseForHashHex(documentIding.getHashHex(), documentIding
				.getInternalBoxIndentifier());
		int duplicateId = 0;
		// The name is base plus the hex form of the duplicate number plus the suffix. Numbers
		// count up from 0 until an unused name is found, so equal hashes get separate files
		// instead of overwriting each other.
		File mailFile = new File(fileBaseFile + ConversionUtil.fromIntToHex(duplicateId) + getNameSuffix());
		while (mailFile.exists())
		{
			duplicateId++;
			mailFile = new File(fileBaseFile + ConversionUtil.fromIntToHex(duplicateId) + getNameSuffix());
		}
		LOGGER.debug("Getting output stream from " + mailFile.getAbsolutePath());
		return new FileOutputStream(mailFile);
	}

	@Override
	public InputStream getInStream(final MailDocumentId id, IBox.CompressionType comp) throws IOException
	{
		// Uses the duplicate number stored in the id rather than searching, so it must match the
		// one chosen at write time; a missing file throws FileNotFoundException.
		final String myPath = this.getFileBaseForHashHex(id.getHashHex(), id.getInternalBoxIndentifier())
				+ id.getDuplicateIdHex() + getNameSuffix();
		LOGGER.debug("Getting input stream from " + myPath);
		final File mailFile = new File(myPath);
		return new FileInputStream(mailFile);
	}

	@Override
	public boolean hasDocument(final MailDocumentId documentIding, IBox.CompressionType comp)
	{
		final String fileBaseFile = this.getFileBaseForHashHex(documentIding.getHashHex(), documentIding
				.getInternalBoxIndentifier());
		final File mailFile = new File(fileBaseFile + documentIding.getDuplicateIdHex() + getNameSuffix());
		return mailFile.exists();
	}


	/**
	 * Creates the repository directory if it is absent, then requires it to be a writable
	 * directory; each failure raises RuntimeArchiveException with the absolute path.
	 */
	private void checkDirectory()
	{
		final File myRepoDir = this.getRepositoryDirectory();
		final String absPath = myRepoDir.getAbsolutePath();
		if (!myRepoDir.exists()) {
			if (!myRepoDir.mkdirs()) {
				throw new RuntimeArchiveException("Repositorydirectory \"" + absPath + "\" canot be created.");
			}
			if (!myRepoDir.exists()) {
				throw new RuntimeArchiveException("Repositorydirectory \"" + absPath + "\" canot be created.");
			}
		}
		if (!myRepoDir.isDirectory()) {
			throw new RuntimeArchiveException("Repositorydirectory \"" + absPath + "\" is not a directory.");
		}
		if (!myRepoDir.canWrite()) {
			throw new RuntimeArchiveException("Repositorydirectory \"" + absPath + "\" is not a writeable.");
		}
	}

	public Object getNameSuffix() {
		return nameSuffix;
	}

	public File getRepositoryDirectory() {
		return repositoryDirectory;
	}
}
