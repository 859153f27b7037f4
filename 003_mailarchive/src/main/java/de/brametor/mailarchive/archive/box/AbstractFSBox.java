/*
 * Maps mail metadata to file paths inside a repository directory on the filesystem, and checks or
 * creates that directory. Both public constructors read settings from an IFSBoxConfig and delegate
 * to one private constructor; the second places the repository in a subdirectory named by the
 * identifier. A path is built by cutting subdirs leading segments of dirLength characters from the
 * document name, and the remainder becomes the file base. A read-only box has no journal, so
 * getJournal returns null and closeBox returns null.
 */
package de.brametor.mailarchive.archive.box;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.RuntimeArchiveException;
import de.brametor.mailarchive.archive.journal.IJournal;
import de.brametor.mailarchive.archive.journal.JournalFactory;
import de.brametor.mailarchive.config.FSJournalConfig;
import de.brametor.mailarchive.config.IFSBoxConfig;
import de.brametor.mailarchive.maildocument.MailMetaData;

import java.io.File;

/**
 * Boxes implementation which stores repositories as folders in the filesystem.
 * Added documents are not indexed.
 * 
 */
public abstract class AbstractFSBox extends AbstractBox {
	private final int dirLength;
	private final IJournal journal;
	private final boolean readOnly;
	private final File repositoryDirectory;
	private final int subdirs;

	private AbstractFSBox(IBoxHolder boxHolder, String identifier,
			File repositoryDirectory, FSJournalConfig journal, int dirLength,
			int subdirs, CompressionType compression, boolean readOnly)
			throws ArchiveException {
		super(boxHolder, identifier, compression);
		// The path is made absolute so that later prefix comparisons and relative-path stripping
		// line up.
		this.repositoryDirectory = repositoryDirectory.getAbsoluteFile();
		this.dirLength = dirLength;
		this.subdirs = subdirs;
		this.readOnly = readOnly;
		// Writable boxes get a filesystem journal in a "journal" subdirectory of the repository.
		// The readOnly flag passed on is always false here.
		if (readOnly) {
			this.journal = null;
		} else {
			this.journal = JournalFactory.createFSJournal(this, journal,
					new File(repositoryDirectory + File.separator + "journal"),
					readOnly);
		}
	}

	public AbstractFSBox(IBoxHolder boxHolder, IFSBoxConfig config,
			boolean readOnly) throws ArchiveException {
		this(boxHolder, config.getIdentifier(), new File(config
				.getDirectory()), config.getJournal(), config.getDirLength(),
				config.getSubdirs(), config.getCompression(), readOnly);
	}

	public AbstractFSBox(IBoxHolder boxHolder, IFSBoxConfig config,
			String identifier, boolean readOnly) throws ArchiveException {
		// The repository becomes the configured directory plus a separator plus the identifier.
		this(boxHolder, identifier, new File(config.getDirectory()
				+ File.separator + identifier), config.getJournal(), config
				.getDirLength(), config.getSubdirs(), config.getCompression(),
				readOnly);
	}

	public String getFileBaseForId(final MailMetaData data) {
		final StringBuffer fileBase = new StringBuffer(
				getRepositoryDirectory().getAbsolutePath());

		String idName = getDocumentName(data);

		// For example, with dirLength 2, subdirs 2 and name "abcdef", the path is root/ab/cd/ef. A
		// name shorter than subdirs times dirLength makes substring throw
		// StringIndexOutOfBoundsException.
		for (int i = 0; i < subdirs; i++) {
			fileBase.append(File.separator).append(
					idName.substring(0, dirLength));
			idName = idName.substring(dirLength);
		}
		fileBase.append(File.separator).append(idName);
		return fileBase.toString();
	}

	/**
	 * Builds the path in a sibling directory named by the given identifier, under the repository's
	 * parent. The id is split as given rather than derived through getDocumentName.
	 */
	public String getFileBaseForId(String identifier, final String id) {
		final StringBuffer fileBase = new StringBuffer(getRepositoryDirectory()
				.getParent()
				+ "/" + identifier + "/");

		String idName = id;

		for (int i = 0; i < subdirs; i++) {
			fileBase.append(File.separator).append(
					idName.substring(0, dirLength));
			idName = idName.substring(dirLength);
		}
		fileBase.append(File.separator).append(idName);
		return fileBase.toString();
	}

	@Override
	public IJournal getJournal() {
		return journal;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public abstract String getDocumentName(MailMetaData data);

	protected File getRepositoryDirectory() {
		return repositoryDirectory;
	}

	@Override
	public String closeBox() {
		if (journal == null) {
			return null;
		}
		return journal.closeJournal();
	}

	@Override
	public boolean exists() {
		return getRepositoryDirectory().exists();
	}

	/**
	 * A missing directory is an error for read-only boxes; otherwise it is created. It must then
	 * be a directory, and writable unless the box is read-only. Every failure is raised as a
	 * RuntimeArchiveException naming the path and identifier.
	 */
	protected void checkDirectory() {
		File repositoryDirectory = getRepositoryDirectory();
		String absolutePath = repositoryDirectory.getAbsolutePath();
		if (!repositoryDirectory.exists()) {
			if (isReadOnly()) {
				throw new RuntimeArchiveException(getBoxHolder(),
						"Repositorydirectory \"" + absolutePath
								+ "\" does not exist. (" + getIdentifier() + ")");
			}
			if (!repositoryDirectory.mkdirs()) {
				throw new RuntimeArchiveException(getBoxHolder(),
						"Repositorydirectory \"" + absolutePath
								+ "\" canot be created. (" + getIdentifier() + ")");
			}
			if (!repositoryDirectory.exists()) {
				throw new RuntimeArchiveException(getBoxHolder(),
						"Repositorydirectory \"" + absolutePath
								+ "\" canot be created. (" + getIdentifier() + ")");
			}
		}
		if (!repositoryDirectory.isDirectory()) {
			throw new RuntimeArchiveException(getBoxHolder(),
					"Repositorydirectory \"" + absolutePath
							+ "\" is not a directory. ("
							+ getIdentifier() + ")");
		}
		// Read-only boxes are not required to be writable.
		if (!isReadOnly() && !repositoryDirectory.canWrite()) {
			throw new RuntimeArchiveException(getBoxHolder(),
					"Repositorydirectory \"" + absolutePath
							+ "\" is not a writeable. ("
							+ getIdentifier() + ")");
		}
	}

}
