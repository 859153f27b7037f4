/*
 * Stores each mail as one file on the local file system, at a path derived from the document's
 * hash hex. getFileBaseForHashHex builds the path prefix that ensureReadyFor, getOutStream,
 * getInStream and hasDocument all share, so a stored document is found again only while dirLength,
 * subdirs, storagePath and nameSuffix stay the same. getOutStream relies on ensureReadyFor having
 * created the parent directories; without them FileOutputStream throws FileNotFoundException.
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

import org.apache.log4j.Logger;

public class FSBoxStorage implements IBennoStorage
{

	private static final Logger LOGGER = Logger.getLogger(FSBoxStorage.class);

	private final File repositoryDirectory;

	private final int dirLength;

	private final int subdirs;

	private final String nameSuffix;

	/**
	 * When this equals "none", files go under the repository directory; otherwise they go under
	 * this path plus the per-box identifier.
	 */
	private final String storagePath;

	public FSBoxStorage(final int dirLength,
			final File repositoryDirectory,
			final int subdirs,
			final String nameSuffix,
			final String storagePath)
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
	public void ensureReadyFor(MailDocument document, final String identifier) throws FailedArchivingException
	{

		final String fileBase = getFileBaseForId(document.getMetaData(), identifier);

		final File fileBaseFile = new File(fileBase);

		final File directory = fileBaseFile.getParentFile();

		// The repository directory is checked and created even when storagePath is not "none" and
		// the mail file lies elsewhere.
		checkDirectory();

		// The mkdirs result is ignored because mkdirs also returns false for a directory that
		// already exists; the exists check below decides failure.
		directory.mkdirs();

		if (!directory.exists())
		{
			throw new FailedArchivingException(document, "Directory \"" + directory.getAbsolutePath() + "\" cound not be created");
		}
	}

	private String getFileBaseForId(final MailMetaData data, final String identifier)
	{
		final String hashHex = data.getHashHex();

		return getFileBaseForHashHex(hashHex, identifier);
	}

	private String getFileBaseForHashHex(final String idName, final String identifier)
	{
		String storageMailPath;
		if (storagePath.equals("none"))
		{
			storageMailPath = getRepositoryDirectory().getAbsolutePath();
		}
		else
		{
			storageMailPath = storagePath + "/" + identifier;
		}

		final StringBuffer fileBase = new StringBuffer(storageMailPath);
		String tmp = idName;
		// Splits the hash into subdirs levels of dirLength characters each, and the rest becomes
		// the file base name; e.g. hash "abcdef12" with subdirs 2 and dirLength 2 gives
		// base/ab/cd/ef12. The hash needs at least subdirs*dirLength characters, or substring
		// throws StringIndexOutOfBoundsException.
		for (int i = 0; i < subdirs; i++)
		{
			fileBase
					.append(File.separator)
					.append(tmp.substring(0, dirLength));

			tmp = tmp.substring(dirLength);
		}

		fileBase
				.append(File.separator)
				.append(tmp);
		final String fileBaseFile = fileBase.toString();
		return fileBaseFile;
	}

	@Override
	public OutputStream getOutStream(final MailDocumentId documentId, final IBox.CompressionType compType)
			throws FileNotFoundException, FailedArchivingException
	{
		final String fileBaseFile = getFileBaseForHashHex(documentId.getHashHex(), documentId.getInternalBoxIndentifier());

		int duplicateId = 0;

		File mailFile = new File(fileBaseFile + ConversionUtil.fromIntToHex(duplicateId) + getNameSuffix());
		// Probes duplicate ids 0, 1, 2 and so on and takes the first free file name, so a second
		// mail with the same hash gets duplicate id 1 instead of overwriting id 0.
		while (mailFile.exists())
		{
			duplicateId++;

			mailFile = new File(fileBaseFile + ConversionUtil.fromIntToHex(duplicateId) + getNameSuffix());
		}

		LOGGER.debug("Getting output stream from " + mailFile.getAbsolutePath());

		return new FileOutputStream(mailFile);
	}

	@Override
	public InputStream getInStream(final MailDocumentId id, final IBox.CompressionType compType) throws IOException
	{
		// Opens exactly the file named by the id's duplicate id; a missing file surfaces as
		// FileNotFoundException from FileInputStream.
		String myPath = getFileBaseForHashHex(id.getHashHex(), id.getInternalBoxIndentifier())
				+ id.getDuplicateIdHex()
				+ getNameSuffix();

		LOGGER.debug("Getting input stream from " + myPath);

		File mailFile = new File(myPath);

		return new FileInputStream(mailFile);
	}

	@Override
	public boolean hasDocument(final MailDocumentId documentId, final IBox.CompressionType compType)
	{
		final String fileBaseFile = getFileBaseForHashHex(documentId.getHashHex(), documentId.getInternalBoxIndentifier());

		final File mailFile = new File(fileBaseFile + documentId.getDuplicateIdHex() + getNameSuffix());

		return mailFile.exists();
	}

	private void checkDirectory()
	{
		final File repositoryDirectory = getRepositoryDirectory();
		final String absolutePath = repositoryDirectory.getAbsolutePath();
		// A failed mkdirs throws at once; the path must then also be a writable directory, or a
		// RuntimeArchiveException names the path.
		if (!repositoryDirectory.exists())
		{
			if (!repositoryDirectory.mkdirs())
			{
				throw new RuntimeArchiveException("Repositorydirectory \"" + absolutePath + "\" canot be created.");
			}
			if (!repositoryDirectory.exists())
			{
				throw new RuntimeArchiveException("Repositorydirectory \"" + absolutePath + "\" canot be created.");
			}
		}
		if (!repositoryDirectory.isDirectory())
		{
			throw new RuntimeArchiveException("Repositorydirectory \"" + absolutePath + "\" is not a directory.");
		}
		if (!repositoryDirectory.canWrite())
		{
			throw new RuntimeArchiveException("Repositorydirectory \"" + absolutePath + "\" is not a writeable.");
		}
	}

	/**
	 * Typed as Object, but used only in string concatenation to build file names.
	 */
	public Object getNameSuffix()
	{
		return nameSuffix;
	}

	public File getRepositoryDirectory()
	{
		return repositoryDirectory;
	}

}
