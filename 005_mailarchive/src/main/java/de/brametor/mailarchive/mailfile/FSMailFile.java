/*
 * Saves a mail document as a single file through a BennoBox built from a copy of the target box's
 * configuration, and deletes that file again by rebuilding its path. The document id is set once
 * in the constructor and is used by both operations. createMailFile turns compression and
 * encryption off and swaps in a flat file-system storage config with no subdirectories.
 * deleteMailFile then builds the file name with the suffix for no compression, which matches what
 * createMailFile sets.
 */
package de.brametor.mailarchive.mailfile;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.box.BennoBox;
import de.brametor.mailarchive.archive.box.IBox;
import de.brametor.mailarchive.archive.box.MailDocumentId;
import de.brametor.mailarchive.config.BoxConfig;
import de.brametor.mailarchive.config.FSBoxStorageConfig;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.maillistener.FailedArchivingException;
import de.brametor.mailarchive.utils.CompressionUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FSMailFile implements IMailFile {

    private static final Logger LOGGER = LogManager.getLogger(FSMailFile.class);

    private MailDocumentId documentId;

    public FSMailFile(MailDocumentId documentId) {
        this.documentId = documentId;
    }

    @Override
    public void createMailFile(MailDocument document, IBox box, boolean readOnly) throws FailedArchivingException, ArchiveException {
        BoxConfig boxConfig = createTempBoxConfig(box);
        boxConfig.setBoxStorageConfig(createTempFsBoxStorageConfig());
        BennoBox bennoBox = new BennoBox(box.getBoxHolder(), boxConfig, box.getRepoPath(), readOnly);
        bennoBox.saveDocument(document, documentId);
    }

    @Override
    public void deleteMailFile(String repoPath) throws IOException, InvalidPathException {
        FSBoxStorageConfig boxStorageConfig = new FSBoxStorageConfig();
        boxStorageConfig.setDriver("fs");
        // The path is absolute from the file-system root and is built as repoPath, then the box's
        // internal identifier, then hash hex followed by duplicate-id hex and the no-compression
        // suffix. For example, repoPath "repo" and identifier "box1" give "/repo/box1/" plus the
        // hex names and the suffix.
        Path filePath = Paths.get(File.separator + repoPath + File.separator + documentId.getInternalBoxIndentifier() + File.separator
                + documentId.getHashHex() + documentId.getDuplicateIdHex() + CompressionUtil.getCompressionSuffix(IBox.CompressionType.none));
        // deleteIfExists returns false when no file is there, which only logs a warning; an I/O
        // failure while deleting propagates to the caller as IOException.
        if (!Files.deleteIfExists(filePath)) {
            LOGGER.warn("Could not delete file: " + filePath.toString());
        }
    }

    /**
     * Copies journal, storage, identifier and storage path from the given box's config, but always
     * sets compression to none and encryption to null, whatever the source box uses.
     */
    private BoxConfig createTempBoxConfig(IBox box) {
        BoxConfig boxConfig = new BoxConfig();
        boxConfig.setJournalConfig(box.getBoxConfig().getJournalConfig());
        boxConfig.setBoxStorageConfig(box.getBoxConfig().getBoxStorageConfig());
        boxConfig.setIdentifier(box.getBoxConfig().getIdentifier());
        boxConfig.setStoragePath(box.getBoxConfig().getStoragePath());
        boxConfig.setCompression(IBox.CompressionType.none);
        boxConfig.setEncryption(null);
        return boxConfig;
    }

    /**
     * Zero directory length and zero subdirectories give the flat "fs" layout that the path in
     * deleteMailFile assumes.
     */
    private FSBoxStorageConfig createTempFsBoxStorageConfig() {
        FSBoxStorageConfig boxStorageConfig = new FSBoxStorageConfig();
        boxStorageConfig.setDirLength(0);
        boxStorageConfig.setSubdirs(0);
        boxStorageConfig.setDriver("fs");
        return boxStorageConfig;
    }
}
