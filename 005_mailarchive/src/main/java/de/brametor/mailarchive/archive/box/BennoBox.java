/*
 * Stores and reads mail documents for one box, kept under baseDirectory/identifier, or under
 * baseDirectory/scid/identifier when a document carries a non-empty scid. addDocument first
 * collects stored copies with the same hash across the given boxes and compares their content. A
 * match only gets a duplicate journal entry; otherwise the document is written under the next free
 * index and journaled. The storage field is shared state that addDocument points at the target
 * directory before saving and resets to the box's own directory afterwards. Writes wrap the
 * storage stream in compression and then encryption, and getInputStream unwraps them in the same
 * two steps.
 */
package de.brametor.mailarchive.archive.box;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.PermissionDeniedException;
import de.brametor.mailarchive.archive.RuntimeArchiveException;
import de.brametor.mailarchive.archive.journal.ArchivingFailedEntry;
import de.brametor.mailarchive.archive.journal.DuplicateDocumentEntry;
import de.brametor.mailarchive.archive.journal.IJournal;
import de.brametor.mailarchive.archive.journal.JournalFactory;
import de.brametor.mailarchive.archive.journal.RemoveIndexDocumentEntry;
import de.brametor.mailarchive.archive.journal.RemoveRepoDocumentEntry;
import de.brametor.mailarchive.archive.journal.SuccessfullyArchivedEntry;
import de.brametor.mailarchive.archive.storage.BoxStorageEngine;
import de.brametor.mailarchive.archive.storage.IBennoStorage;
import de.brametor.mailarchive.archive.storage.IS3BennoStorage;
import de.brametor.mailarchive.config.BennoStorageConfig;
import de.brametor.mailarchive.config.BoxConfig;
import de.brametor.mailarchive.config.BoxEncryption;
import de.brametor.mailarchive.config.ConfigurationException;
import de.brametor.mailarchive.maildocument.ArchivedMailDocument;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.maildocument.RemovedMailDocument;
import de.brametor.mailarchive.mailfile.FSMailFile;
import de.brametor.mailarchive.mailfile.IMailFile;
import de.brametor.mailarchive.maillistener.FailedArchivingException;
import de.brametor.mailarchive.parser.BennoMailfileParser;
import de.brametor.mailarchive.parser.MailfileParser;
import de.brametor.mailarchive.utils.CompressionUtil;
import de.brametor.mailarchive.utils.CryptoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * "Standard" Box implementation.
 *
 * @see IBox 
 */
public class BennoBox  implements IBox {

	private static final Logger LOGGER = LogManager.getLogger(BennoBox.class);
	private final IBoxHolder boxHolder;
	private final IJournal journal;
	/**
	 * When true, no journal is created and saveDocument refuses to write.
	 */
	private final boolean readOnly;
	private final BoxConfig config;
	/**
	 * Not final because addDocument repoints it; outside addDocument it refers to the storage of
	 * this box's own directory.
	 */
	private IBennoStorage storage;
	private final String baseDirectory;
	private final File directory;
	/**
	 * Stays null unless an encryption config is present; saveDocument encrypts only when it is
	 * set.
	 */
	private KeyPair keyPair;

	/**
	 * Public constructor for boxes. You'd most probably want to use Box
	 * implementations created by repository.getBox();
	 * 
	 * @param repo
	 * @param boxConfig
	 * @param baseDirectory
	 * @param readOnly
	 * @throws ArchiveException
	 */
	public BennoBox(final IBoxHolder repo, final BoxConfig boxConfig,
			final String baseDirectory, final boolean readOnly)
					throws ArchiveException {

		this.readOnly = readOnly;
		this.boxHolder = repo;
		this.config = boxConfig;
		final String boxIdentifier = this.config.getIdentifier();

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Opening Box: " + boxIdentifier + " in " + baseDirectory);
		}

		// For example, base "/archive" and identifier "BOX1" give "/archive/BOX1".
		final File boxRepositoryDirectory = Paths.get(baseDirectory,
				boxIdentifier).toFile();
		this.baseDirectory = baseDirectory;
		this.directory = boxRepositoryDirectory;
		// The storage starts out pointing at the box's own directory with no scid.
		createBoxStorage(directory,boxIdentifier,"");
		// The key pair is loaded while the box is built, so an unreadable key store makes
		// construction fail with a ConfigurationException.
		configureEncryption(this.config.getEncryption());

		// journal is not needed in read only mode of the box
		if (readOnly) {
			this.journal = null;
		} else {
			// The journal lives in the "journal" subdirectory of the box directory.
			this.journal = JournalFactory.createFSJournal(this,
					this.config.getJournalConfig(), new File(boxRepositoryDirectory + File.separator + "journal"), readOnly);
		}
	}

	/**
	 * Loads the key pair from the configured key store file, using the store password, store type,
	 * key alias and key password. A null config leaves keyPair null, and any load failure is
	 * wrapped with the box holder.
	 */
	private void configureEncryption(final BoxEncryption encconfig)
			throws ConfigurationException {

		if (encconfig != null) {
			try (FileInputStream keyStoreStream = new FileInputStream(encconfig.getPrivateKeyFile())) {
				this.keyPair = CryptoUtils.loadKeyStore(keyStoreStream,
						encconfig.getPrivateKeyFilePassword(), encconfig
								.getKeyStoreType())
						.getKeyPair(encconfig.getKeyAlias(),
						encconfig.getKeyPassword());
			} catch (final IOException | KeyStoreException
					| NoSuchAlgorithmException | CertificateException
					| UnrecoverableKeyException e) {
				throw new ConfigurationException(boxHolder, e);
			}
		}
	}

	/**
	 * Replaces the shared storage field with a storage for the given directory, so every later
	 * storage call goes to that directory.
	 */
	private void createBoxStorage(File directory,String boxIdentifier,String scid){
		final BennoStorageConfig storageConfig = this.config.getBoxStorageConfig();
		this.storage = BoxStorageEngine.createBoxStorage(config, storageConfig,
				directory, boxIdentifier);
	}

    /**
     * Builds a storage the same way but only returns it, so reads from other directories do not
     * disturb the shared storage field.
     */
    private IBennoStorage createAndReturnBoxStorage(File directory,String boxIdentifier){
        final BennoStorageConfig storageConfig = this.config.getBoxStorageConfig();
        return BoxStorageEngine.createBoxStorage(config, storageConfig,
                directory, boxIdentifier);
    }

	@Override
	public BoxConfig getBoxConfig() {
		return config;
	}

	@Override
	public String getIdentifier() {
		return this.config.getIdentifier();
	}

	@Override
	public IBoxHolder getBoxHolder() {
		return this.boxHolder;
	}


	/**
	 * For example, base "/archive", scid "S1" and directory identifier "BOX1" give
	 * "/archive/S1/BOX1".
	 */
	private File getScidPath(String scidIdentifier,String directoryIdentifier){
		return Paths.get(
				this.baseDirectory + File.separator + scidIdentifier,
				directoryIdentifier).toFile();
	}

	/**
	 * Creates a journal in the "journal" subdirectory of the given scid directory each time it is
	 * called.
	 */
	private IJournal getScidJournal(File directory) throws ArchiveException {
		return JournalFactory.createFSJournal(this,
				this.config.getJournalConfig(),
				new File(directory + File.separator + "journal"), readOnly);
	}

	@Override
	public String getRepoPath() {
		return this.baseDirectory;
	}

	@Override
	public ArchivedMailDocument addDocument(final MailDocument document, final Map<String, BoxState> boxNames)
			throws FailedArchivingException, ArchiveException {

		// Ids of the copies already stored with this document's hash in the given boxes, in the
		// order the boxes are visited.
		final MailDocumentId[] sameHashConflicts = getSameHashConflicts(document, boxNames);

		File scidDir = null;

		for (final MailDocumentId previousMailId : sameHashConflicts) {
			try {
				// Reads the stored copy back through decompression and decryption and compares it
				// with the new document.
				Boolean equalsBenno = document.equalsBenno(getInputStream(previousMailId));

				//check if the mail is equal to the one stored or if a custom hash is configured.
				if (equalsBenno || (!equalsBenno && document.getMetaData().customHashActive())) {
					// A duplicate with a scid is journaled in the scid directory's own journal,
					// and the storage is then pointed back at the box's own directory.
					if(!document.getMetaData().getScid().equals("")) {
						scidDir = getScidPath(document.getMetaData().getScid(),getIdentifier());
						createBoxStorage(scidDir, getIdentifier(), document.getMetaData().getScid());

						IJournal sidJournal = getScidJournal(scidDir);
						sidJournal.addEntry(new DuplicateDocumentEntry(
								document, previousMailId.toString()));
						createBoxStorage(this.directory, getIdentifier(), "");
					}
					else{
						// A duplicate without a scid goes into this box's journal.
						getJournal().addEntry(new DuplicateDocumentEntry(
								document, previousMailId.toString()));
						createBoxStorage(this.directory, getIdentifier(), document.getMetaData().getScid());

					}

					LOGGER.warn("Document is already archived: " + previousMailId.toString());
					// Returns the existing id; nothing new is written.
					return new ArchivedMailDocument(document, previousMailId);

				}
			} catch (FileNotFoundException ex) {
				LOGGER.error("Directory listed mailfile vanished",ex);
			} catch (IOException ex) {
			    LOGGER.error("Directory listed mailfile not readable",ex);
			} catch (PermissionDeniedException | GeneralSecurityException e) {
					throw new RuntimeException(e);
			}
		}

		// Storage must point at the target directory before saveDocument: the scid directory for a
		// mail with a scid, else this box's own directory.
		if(!document.getMetaData().getScid().equals("")) {
			scidDir = getScidPath(document.getMetaData().getScid(),getIdentifier());
			createBoxStorage(scidDir,getIdentifier(), document.getMetaData().getScid());
		}
		else{
			createBoxStorage(this.directory, getIdentifier(), document.getMetaData().getScid());
		}

		// The new index equals the number of copies found; with copies at indexes 0 and 1, the new
		// document gets index 2.
		int sameHashDuplicateNumber = sameHashConflicts.length > 0 ? sameHashConflicts.length : 0;

		final MailDocumentId documentId = createMailDocumentId(document, sameHashDuplicateNumber,getIdentifier(), document.getMetaData().getScid());
		try {
			saveDocument(document, documentId);
		} finally {
			createBoxStorage(this.directory, getIdentifier(), "");
		}

		ArchivedMailDocument archivedMailDocument = new ArchivedMailDocument(document, documentId);
		// The success entry goes to the same journal family as the directory the mail was written
		// to.
		if(!document.getMetaData().getScid().equals("")) {
			IJournal sidJournal = getScidJournal(scidDir);
			sidJournal.addEntry(new SuccessfullyArchivedEntry(archivedMailDocument));
		}
		else{
			addJournalEntry(archivedMailDocument);
		}
		return archivedMailDocument;
	}

	@Override
	public RemovedMailDocument removeDocument(MailDocument bennoId, Map<String, BoxState> bennoIdBoxIssue) {
		// Adds a remove-index entry for every stored copy with the same hash and returns the
		// document for the last one, or null when no copy was found.
		MailDocumentId[] sameHashConflicts = getSameHashConflicts(bennoId, bennoIdBoxIssue);

		RemovedMailDocument removedMailDocument = null;
		for (MailDocumentId mailDocumentId : sameHashConflicts) {
			try {
				removedMailDocument = new RemovedMailDocument(bennoId,
						mailDocumentId);
				getJournal().addEntry(
						new RemoveIndexDocumentEntry(removedMailDocument));
			} catch (PermissionDeniedException e) {
				throw new RuntimeException(e);
			}
		}
		return removedMailDocument;
	}

	@Override
	public void addRemoveRepoJournalEntry(RemovedMailDocument myDoc) {
		try {
			getJournal().addEntry(new RemoveRepoDocumentEntry(myDoc));
		} catch (PermissionDeniedException e) {
			throw new RuntimeException(e);
		}
	}

	private MailDocumentId[] getSameHashConflicts(
			final MailDocument document, final Map<String, BoxState> boxNames) {

		int i = 0;
		File boxRepositoryDirectory = null;
		final List<MailDocumentId> ids = new ArrayList<>();

		// Each box name is probed in the scid directory or in the plain box directory, depending
		// on the document's scid.
		for (final String tempBox : boxNames.keySet()) {

			if(!document.getMetaData().getScid().equals("")) {
				boxRepositoryDirectory = getScidPath(document.getMetaData().getScid(),tempBox);
			}
			else {
				boxRepositoryDirectory = Paths.get(this.baseDirectory,
						tempBox).toFile();
			}

			final BennoStorageConfig storageConfig = this.config
					.getBoxStorageConfig();
			// A box whose directory does not exist has no copies and is skipped.
			if(!boxRepositoryDirectory.exists()) {
				continue;
			}
			final IBennoStorage tempStorage = BoxStorageEngine
					.createBoxStorage(this.config, storageConfig,
							boxRepositoryDirectory, tempBox);
			// Probes increasing indexes until the first one that is missing. The counter is not
			// reset between boxes, so probing in a later box starts at the number of copies
			// already found.
			while (tempStorage.hasDocument(
					createMailDocumentId(document, i, tempBox,document.getMetaData().getScid()),
					config.getCompression())) {
				ids.add(createMailDocumentId(document, i, tempBox, document.getMetaData().getScid()));
				i++;
			}
		}
		return ids.toArray(new MailDocumentId[ids.size()]);
	}

	/**
	 * An id combines the box identifier, the document's hex hash, the duplicate index and the
	 * scid.
	 */
	private MailDocumentId createMailDocumentId(final MailDocument document,  int i, final String boxYear, String scid) {
		return  new MailDocumentId(boxYear, document.getMetaData()
				.getHashHex(), i, scid);
	}

	private void addJournalEntry(ArchivedMailDocument archivedMailDocument){
		getJournal().addEntry(new SuccessfullyArchivedEntry(archivedMailDocument));
	}

	/**
	 * Save an archived document with given id. The contents of the given
	 * document will not be digested nor applied to its meta-data. You should
	 * not need to use this method directly. Use addDocument instead.
	 * 
	 * @param document
	 *            The document to save.
	 * @param id
	 *            The ID to save the document with.
	 * @throws FailedArchivingException
	 */
	public void saveDocument(MailDocument document, MailDocumentId id)
			throws FailedArchivingException {

		try {
			// A read-only box throws before anything is created or written.
			if (readOnly) {
				throw new RuntimeArchiveException(
						"Repositorydirectory \""
								+ getDirectory().getAbsolutePath() + "/"
								+ id.getInternalBoxIndentifier()
								+ "\" does not exist.");
			}

			// If S3 Storage: Create a local file, where the contents of the
			// plain mailfile will be written to (same as without S3)
			try {
				// A local mail file is created only for the "s3" driver; for other drivers this
				// does nothing.
				createLocalMail(document, id);
			} catch (FailedArchivingException ex) {
				LOGGER.error("Failed to create tmp mail " + id.toString() +" for S3 upload. Stop uploading the mail.",ex);
				throw ex;
			}

			/*
			 * Prepare the storage for the document.
			 */
			storage.ensureReadyFor(document, getIdentifier());

			/*
			 * Write the archived format mail to the storage destination.
			 */
			OutputStream storageOutStream = storage.getOutStream(id,config.getCompression());

			/*
			 * If S3 storage: start the storage's journal thread.
			 */
			startJournalThread(document);


			// wrap into additional streams for compression and encryption
			final BoxEncryption encconfig = this.config.getEncryption();
			// The document writes into the encryption stream, which feeds the compression stream,
			// which feeds the storage, so data is encrypted before it is compressed.
			// getInputStream first decompresses and then decrypts.
			storageOutStream = CompressionUtil.getOutStream(storageOutStream,
					this.config.getCompression());
			if (keyPair != null) {
				storageOutStream = CryptoUtils.encryptStream(storageOutStream,
						encconfig.getEngine(), keyPair.getPublic());
			}

			document.saveBennoMail(storageOutStream);

		} catch (final IOException ex) {
			this.getJournal().addEntry(
					new ArchivingFailedEntry(document, ex));
			LOGGER.fatal("Error writing mail to archive", ex);
			throw new FailedArchivingException(document,
					"Error writing mail to archive", ex);
		} catch (final GeneralSecurityException e) {
			LOGGER.fatal("Error writing mail to archive", e);
			throw new FailedArchivingException(document,
					"Error writing mail to archive", e);
		} catch (ArchiveException e) {
            throw new RuntimeException(e);
        }

	}

	private void createLocalMail(MailDocument document, MailDocumentId id) throws ArchiveException, FailedArchivingException {

		// The driver name is compared case-insensitively.
		if(this.config.getBoxStorageConfig().getDriver().equalsIgnoreCase("s3")){
			IMailFile localFile = new FSMailFile(id);
			localFile.createMailFile(document,this,readOnly);
		}
	}

	private void startJournalThread(MailDocument document) {

		// For the "s3" driver, the storage is cast to IS3BennoStorage and handed the box's own
		// journal and the document.
		if(this.config.getBoxStorageConfig().getDriver().equalsIgnoreCase("s3")) {
			((IS3BennoStorage) storage).startJournalThread(journal,document);
		}
	}

	/**
	 * Any failure is logged and printed, and null is returned, so callers of getDocument and
	 * getFullDocument must handle null.
	 */
	private MailDocument getDocumentFromStream(MailDocumentId id, boolean bennoParser) {
		try {
			final InputStream storageInStream = getInputStream(id);

			// The benno parser is used for getDocument, and the general mail file parser for
			// getFullDocument.
			if (bennoParser) {
				return new BennoMailfileParser().parseStream(storageInStream);
			} else {
				return new MailfileParser().parseStream(storageInStream);
			}
		} catch (IOException ioex) {
			LOGGER.error("BAD", ioex);
			ioex.printStackTrace(System.out);
		} catch (Exception ex) {
			LOGGER.error("BAD", ex);
			ex.printStackTrace(System.out);
		}

		return null;
	}

	@Override
	public MailDocument getDocument(MailDocumentId id) {
		return getDocumentFromStream(id, true);
	}

	@Override
	public MailDocument getFullDocument(MailDocumentId id) {
		return getDocumentFromStream(id, false);
	}

	private InputStream getInputStream(MailDocumentId id)
			throws IOException, GeneralSecurityException {

			InputStream storageInStream = null;

			// A scid id is read from its scid directory, an id of this box from the current
			// storage, and an id of any other box from that box's directory under the base
			// directory.
			if (!id.getScid().equals("")) {
				File scidDir = getScidPath(id.getScid(), id.getInternalBoxIndentifier());
				IBennoStorage scaDirectory = createAndReturnBoxStorage(scidDir, id.getInternalBoxIndentifier());
				storageInStream = scaDirectory.getInStream(id, config.getCompression());
			} else if (id.getInternalBoxIndentifier().equals(getIdentifier())) {
				storageInStream = this.storage.getInStream(id, config.getCompression());
			} else {
				// A same-hash copy in another box is read from that box's own directory.
				storageInStream = createAndReturnBoxStorage(Paths.get(this.baseDirectory, id.getInternalBoxIndentifier()).toFile(),
						id.getInternalBoxIndentifier()).getInStream(id, config.getCompression());
			}

			storageInStream = CompressionUtil.getInStream(storageInStream,
					this.config.getCompression());

			final BoxEncryption encconfig = this.config.getEncryption();
			// wrap in decryption stream if enabled
			if (encconfig != null) {
				storageInStream = CryptoUtils.decryptStream(storageInStream,
						encconfig.getEngine(), this.keyPair.getPrivate());
			}

		return storageInStream;
	}

	@Override
	public String closeBox (){
		// Returns whatever the journal reports when it is closed.
		return this.journal.closeJournal();
	}

	@Override
	public IJournal getJournal() {
		return this.journal;
	}

	@Override
	public boolean exists() {
		// Answers for whichever directory the shared storage currently points at, which outside
		// addDocument is the box's own directory.
		return this.storage.exists();
	}

	protected File getDirectory(){
		return directory;
	}
}
