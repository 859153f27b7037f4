/*
 * BennoBox archives mail documents for one box under a holder directory. It finds same-hash copies
 * across the given boxes, compares their content and either records a duplicate or saves the mail
 * as a new id. Saving runs the mail through optional encryption and compression into a storage,
 * and each outcome is written to a journal. Documents with a scid go to a scid subdirectory and a
 * per-scid journal. The mutable storage field is shared state: each add re-points it before
 * saving, so saveDocument and exists act on whichever directory was chosen last.
 */
package de.brametor.mailarchive.archive.box;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.PermissionDeniedException;
import de.brametor.mailarchive.archive.RuntimeArchiveException;
import de.brametor.mailarchive.archive.journal.ArchivingFailedEntry;
import de.brametor.mailarchive.archive.journal.DuplicateDocumentEntry;
import de.brametor.mailarchive.archive.journal.IJournal;
import de.brametor.mailarchive.archive.journal.JournalFactory;
import de.brametor.mailarchive.archive.journal.RemoveIndexHardDocumentEntry;
import de.brametor.mailarchive.archive.journal.RemoveIndexSoftDocumentEntry;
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
import de.brametor.mailarchive.utils.CompressionUtil;
import de.brametor.mailarchive.utils.CryptoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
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

import org.apache.log4j.Logger;

public class BennoBox implements IBox {

  private static final Logger     LOGGER       = Logger.getLogger(BennoBox.class);

  private final IBoxHolder        boxHolder;
  /**
   * Stays null for read-only boxes; closeBox checks for that, and getJournal simply returns it.
   */
  private final IJournal          journal;
  private final boolean           readOnly;
  private final BoxConfig         config;
  /**
   * Not final: createBoxStorage replaces it during every add and probe, so it ends up rooted at
   * the directory of the last document handled.
   */
  private IBennoStorage           storage;
  /**
   * Holder directory, not the box directory; sibling boxes and scid paths are all resolved from
   * it.
   */
  private final String            baseDirectory;
  private final File              directory;
  /**
   * Remains null when the config has no encryption, and saveDocument encrypts only when it is set.
   */
  private KeyPair                 keyPair;

  /**
   * With holder directory "/data" and identifier "boxA", the box directory is "/data/boxA" and its
   * journal is "/data/boxA/journal". Storage and key are prepared before the journal.
   */
  public BennoBox(final IBoxHolder boxHolder, final BoxConfig config, final String boxHolderDir, final boolean readOnly) throws ArchiveException {
    this.readOnly = readOnly;
    this.boxHolder = boxHolder;
    this.config = config;
    final String mandantIdentifier = config.getIdentifier();

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Opening Box: " + mandantIdentifier + " in " + boxHolderDir);
    }

    final File boxRepositoryDirectory = Paths.get(boxHolderDir, mandantIdentifier).toFile();
    this.baseDirectory = boxHolderDir;
    this.directory = boxRepositoryDirectory;

    // An empty scid here means the storage is rooted at the box's own directory.
    createBoxStorage(this.directory, mandantIdentifier, "");

    configureEncryption(config.getEncryption());

    if (readOnly) {
      journal = null;
    }
    else {
      journal = JournalFactory.createFSJournal(this, config.getJournalConfig(),
          new File(boxRepositoryDirectory + File.separator + "journal"), readOnly);
    }
  }

  /**
   * Loads the keystore from the private key file with its store password and type, then takes the
   * pair under the alias with the key password. A null encryption leaves keyPair null. Any loading
   * failure becomes a ConfigurationException naming the holder.
   */
  private void configureEncryption(final BoxEncryption encryption) throws ConfigurationException {
    if (encryption != null) {
      try {
        try (FileInputStream keyStoreStream = new FileInputStream(encryption.getPrivateKeyFile())) {
          keyPair = CryptoUtils
              .loadKeyStore(keyStoreStream, encryption.getPrivateKeyFilePassword(),
                  encryption.getKeyStoreType()).getKeyPair(encryption.getKeyAlias(), encryption.getKeyPassword());
        }
      }
      catch (final IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException e) {
        throw new ConfigurationException(boxHolder, e);
      }
    }
  }

  /**
   * Overwrites the shared storage field, so every later save and exists call goes to this
   * directory until the next call.
   */
  private void createBoxStorage(File directory, String identifier, String scid) {
    final BennoStorageConfig boxStorageConfig = config.getBoxStorageConfig();
    storage = BoxStorageEngine.createBoxStorage(config, boxStorageConfig, directory, identifier);
  }

  /**
   * Builds the same kind of storage but returns it without touching the field, so reads do not
   * move the save target.
   */
  private IBennoStorage createAndReturnBoxStorage(File directory, String identifier) {
    final BennoStorageConfig boxStorageConfig = config.getBoxStorageConfig();
    return BoxStorageEngine.createBoxStorage(config, boxStorageConfig, directory, identifier);
  }

  @Override
  public BoxConfig getBoxConfig() {
    return config;
  }

  @Override
  public String getIdentifier() {
    return config.getIdentifier();
  }

  @Override
  public IBoxHolder getBoxHolder() {
    return boxHolder;
  }


  /**
   * Resolves baseDirectory/scid/identifier and rejects a result that normalizes outside the base.
   * With base "/data" and scid "../etc", the path "/data/../etc/boxA" normalizes to "/etc/boxA",
   * which is not under "/data", so an IllegalArgumentException is thrown.
   */
  private File getScidPath(String scidIdentifier, String identifier) {
    final Path scidPath = Paths.get(baseDirectory + File.separator + scidIdentifier, identifier);
    final Path base = Paths.get(baseDirectory).toAbsolutePath().normalize();
    if (!scidPath.toAbsolutePath().normalize().startsWith(base)) {
      throw new IllegalArgumentException("Invalid scid: " + scidIdentifier);
    }
    return scidPath.toFile();
  }

  /**
   * Creates a fresh journal in the scid directory on every call, opened with the box's readOnly
   * flag.
   */
  private IJournal getScidJournal(File scidPath) throws ArchiveException {
    return JournalFactory.createFSJournal(this, config.getJournalConfig(),
      new File(scidPath + File.separator + "journal"),
      readOnly);
  }

  @Override
  public String getRepoPath() {
    return baseDirectory;
  }

  @Override
  public ArchivedMailDocument addDocument(final MailDocument document, final Map<String, BoxState> boxes)
      throws FailedArchivingException, ArchiveException {
    // Candidates are every stored id with this document's hash in any box of the map.
    MailDocumentId[] sameHashConflicts = getSameHashConflicts(document, boxes);

    File scidPath = null;

    // Each candidate's stored content is compared in turn, and the first accepted match ends the
    // method without saving.
    for (final MailDocumentId previousMailId : sameHashConflicts) {
      try {
        Boolean equalsBenno;
        try (InputStream previousStream = getInputStream(previousMailId)) {
          equalsBenno = document.equalsBenno(previousStream);
        }

        // With a custom hash active, a same-hash candidate counts as a duplicate even when the
        // content differs, so the hash alone decides.
        if (equalsBenno || (!equalsBenno && document.getMetaData().customHashActive())) {
          // A duplicate with a scid is journaled in that scid's journal, otherwise in the box
          // journal. Storage is re-pointed in both cases.
          if (!document.getMetaData().getScid().equals("")) {
            scidPath = getScidPath(document.getMetaData().getScid(), getIdentifier());

            createBoxStorage(scidPath, getIdentifier(), document.getMetaData().getScid());

            IJournal sidJournal = getScidJournal(scidPath);

            sidJournal.addEntry(new DuplicateDocumentEntry(document, previousMailId.toString()));
          }
          else {
            getJournal().addEntry(new DuplicateDocumentEntry(document, previousMailId.toString()));
            createBoxStorage(directory, getIdentifier(), document.getMetaData().getScid());
          }

          LOGGER.warn("Document is already archived: " + previousMailId.toString());
          return new ArchivedMailDocument(document, previousMailId);
        }
      }
      catch (final FileNotFoundException ex) {
        // A vanished or unreadable candidate is only logged. The loop moves on, so the document
        // can still be saved as new.
        LOGGER.error("Directory listed mailfile vanished", ex);
      }
      catch (final IOException ex) {
        LOGGER.error("Directory listed mailfile not readable", ex);
      }
      catch (PermissionDeniedException | GeneralSecurityException e) {
        // Security and permission failures while reading a candidate abort the add as unchecked
        // exceptions.
        throw new RuntimeException(e);
      }
    }

    //Move to scid
    if (!document.getMetaData().getScid().equals("")) {
      // Points storage at the target directory before saving, because probing may have left it on
      // another box.
      scidPath = getScidPath(document.getMetaData().getScid(), getIdentifier());

      createBoxStorage(scidPath, getIdentifier(), document.getMetaData().getScid());
    } else {
      createBoxStorage(directory, getIdentifier(), document.getMetaData().getScid());
    }

    //No matching archived document -> save as new document
    int sameHashDuplicateNumber = sameHashConflicts.length > 0 ? sameHashConflicts.length : 0;
    // The new duplicate index equals the number of conflicts. If indexes 0 and 1 exist with
    // different content, the new id gets index 2.
    final MailDocumentId documentId = createMailDocumentId(document, sameHashDuplicateNumber, getIdentifier(), document.getMetaData().getScid());
    saveDocument(document, documentId);

    ArchivedMailDocument archivedMailDocument = new ArchivedMailDocument(document, documentId);

    // The success entry goes to the same journal choice as duplicates: the scid journal when a
    // scid is set, otherwise the box journal.
    if (!document.getMetaData().getScid().equals("")) {
      IJournal sidJournal = getScidJournal(scidPath);

      sidJournal.addEntry(new SuccessfullyArchivedEntry(archivedMailDocument));
    } else {
      addJournalEntry(archivedMailDocument);
    }

    return archivedMailDocument;
  }

  @Override
  public RemovedMailDocument removeDocument(final MailDocument bennoId, final Map<String, BoxState> boxes, String mode) {
    MailDocumentId[] sameHashConflicts = getSameHashConflicts(bennoId, boxes);

    RemovedMailDocument removedMailDocument = null;

    for (final MailDocumentId mailDocumentId : sameHashConflicts) {
      try {
        removedMailDocument = new RemovedMailDocument(bennoId, mailDocumentId);
        if (mode.equals("hard")) {
          getJournal().addEntry(new RemoveIndexHardDocumentEntry(bennoId));
        } else if (mode.equals("soft")) {
          getJournal().addEntry(new RemoveIndexSoftDocumentEntry(bennoId));
        }
      }
      catch (PermissionDeniedException e) {
        throw new RuntimeException(e);
      }
    }

    return removedMailDocument;
  }

  @Override
  public void addRemoveRepoJournalEntry(MailDocument myDoc) {
    try {
      getJournal().addEntry(new RemoveRepoDocumentEntry(myDoc));
    }
    catch (PermissionDeniedException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * For each box key, resolves its directory, skips missing ones and probes rising duplicate
   * indexes until one is absent. The index is not reset between boxes, so if box A holds 0 and 1,
   * probing in box B starts at 2.
   */
  private MailDocumentId[] getSameHashConflicts(final MailDocument document, final Map<String, BoxState> boxes) {
    int duplicateId = 0;
    List<MailDocumentId> ids = new ArrayList<MailDocumentId>();
    for(String tempBox : boxes.keySet()) {
      File boxRepositoryDirectory;
      if (!document.getMetaData().getScid().equals("")) {
        boxRepositoryDirectory = getScidPath(document.getMetaData().getScid(), tempBox);
      } else {
        boxRepositoryDirectory = Paths.get(baseDirectory, tempBox).toFile();
      }

      final BennoStorageConfig boxStorageConfig = config.getBoxStorageConfig();

      if (!boxRepositoryDirectory.exists()) {
        continue;
      }

      IBennoStorage tempStorage = BoxStorageEngine.createBoxStorage(config, boxStorageConfig, boxRepositoryDirectory, tempBox);

      while (tempStorage.hasDocument(createMailDocumentId(document, duplicateId, tempBox, document.getMetaData().getScid()), config.getCompression())) {
        ids.add(createMailDocumentId(document, duplicateId, tempBox, document.getMetaData().getScid()));
        // Side effect: the shared storage field is re-pointed at each box where a match is found.
        createBoxStorage(boxRepositoryDirectory, tempBox, document.getMetaData().getScid());
        duplicateId++;
      }
    }

    return ids.toArray(new MailDocumentId[ids.size()]);
  }

  private MailDocumentId createMailDocumentId(final MailDocument document, final int duplicateId, final String boxYear, String scid) {
    // The id combines box identifier, hex content hash, duplicate index and scid, so equal hashes
    // differ only by index or box.
    return new MailDocumentId(boxYear, document.getMetaData().getHashHex(), duplicateId, scid);
  }

  private void addJournalEntry(final ArchivedMailDocument archivedMailDocument) {
    getJournal().addEntry(new SuccessfullyArchivedEntry(archivedMailDocument));
  }

  /**
   * Read-only boxes are refused before anything is written. For the s3 driver a local mail file is
   * created first, then storage is prepared and the output stream opened.
   */
  public void saveDocument(final MailDocument document, final MailDocumentId documentId) throws FailedArchivingException {
    try {
      if (readOnly) {
        throw new RuntimeArchiveException(
            "Repositorydirectory \"" + getDirectory().getAbsolutePath() + '/' + documentId.getInternalBoxIndentifier() + "\" does not exist.");
      }

      createLocalMail(document, documentId);

      storage.ensureReadyFor(document, getIdentifier());

      final OutputStream rawOutStream = storage.getOutStream(documentId, config.getCompression());
      OutputStream storageOutStream = rawOutStream;

      try {

      // For s3, the journal thread starts before the mail body is written.
      startJournalThread(document);

      final BoxEncryption encryption = config.getEncryption();

      // Writes pass through encryption and then compression, so compressed ciphertext reaches
      // storage; getInputStream undoes the layers in reverse.
      storageOutStream = CompressionUtil.getOutStream(storageOutStream, config.getCompression());

      if (keyPair != null) {
        storageOutStream = CryptoUtils.encryptStream(storageOutStream, encryption.getEngine(), keyPair.getPublic());
      }

      document.saveBennoMail(storageOutStream);
      }
      catch (final Exception e) {
        try {
          rawOutStream.close();
        }
        catch (final IOException closeEx) {
          e.addSuppressed(closeEx);
        }
        throw e;
      }
    }
    catch (final IOException ex) {
      // Only I/O failures get an ArchivingFailedEntry; security failures are logged and converted
      // without a journal entry.
      getJournal().addEntry(new ArchivingFailedEntry(document, ex));
      LOGGER.fatal("Error writing mail to archive", ex);
      throw new FailedArchivingException(document, "Error writing mail to archive", ex);
    }
    catch (GeneralSecurityException e) {
      LOGGER.fatal("Error writing mail to archive", e);
      throw new FailedArchivingException(document, "Error writing mail to archive", e);
    }
    catch (ArchiveException e) {
      // Checked archive errors from the local s3 copy escape as unchecked exceptions.
      throw new RuntimeException(e);
    }

  }

  private void createLocalMail(MailDocument document, MailDocumentId documentId) throws ArchiveException, FailedArchivingException {
    // The driver name is matched case-insensitively; other drivers skip the local copy.
    if (config.getBoxStorageConfig().getDriver().equalsIgnoreCase("s3")) {
      IMailFile localFile = new FSMailFile(documentId);
      localFile.createMailFile(document, this, readOnly);
    }
  }

  private void startJournalThread(MailDocument document) {
    if (config.getBoxStorageConfig().getDriver().equalsIgnoreCase("s3")) {
      ((IS3BennoStorage) storage).startJournalThread (journal, document);
    }
  }

  @Override
  public MailDocument getDocument(final MailDocumentId id) {
    // Any read or parse failure is logged and printed and yields null, so callers must handle a
    // null document.
    try (final InputStream storageInStream = getInputStream(id)) {
      return new BennoMailfileParser().parseStream(storageInStream);
    }
    catch (final IOException ioex) {
      LOGGER.error("BAD", ioex);
      ioex.printStackTrace(System.out);
    }
    catch (final Exception ex) {
      LOGGER.error("BAD", ex);
      ex.printStackTrace(System.out);
    }
    return null;
  }

  /**
   * Ids are read from a storage built for the id's own box directory, under the scid path when a
   * scid is set, rather than from the storage field. Decryption uses the private key loaded at
   * construction.
   */
  private InputStream getInputStream(final MailDocumentId id) throws IOException, GeneralSecurityException {
    InputStream storageInStream = null;
    if (!id.getScid().equals("")) {
      File scidPath = getScidPath(id.getScid(), id.getInternalBoxIndentifier());

      IBennoStorage scaDirectory = createAndReturnBoxStorage(scidPath, id.getInternalBoxIndentifier());

      storageInStream = scaDirectory.getInStream(id, config.getCompression());
    } else {
      storageInStream = createAndReturnBoxStorage(Paths.get(baseDirectory, id.getInternalBoxIndentifier()).toFile(),
          id.getInternalBoxIndentifier()).getInStream(id, config.getCompression());
    }

    // Decompression is applied first and decryption wraps it, mirroring the write order in
    // saveDocument.
    storageInStream = CompressionUtil.getInStream(storageInStream, config.getCompression());

    final BoxEncryption encryption = config.getEncryption();

    // This checks the config rather than keyPair. The constructor loads keyPair whenever
    // encryption is configured.
    if (encryption != null) {
      storageInStream = CryptoUtils.decryptStream(storageInStream, encryption.getEngine(), keyPair.getPrivate());
    }
    return storageInStream;
  }

  @Override
  public String closeBox() {
    // Read-only boxes have no journal, so closing reports null.
    if (journal == null) {
      return null;
    }
    return journal.closeJournal();
  }

  @Override
  public IJournal getJournal() {
    return journal;
  }

  @Override
  public boolean exists() {
    // Answers for the storage's current directory, which the last add may have switched to a scid
    // directory.
    return storage.exists();
  }

  protected File getDirectory() {
    return directory;
  }

}
