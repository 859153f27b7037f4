/*
 * Writes a mail document as a single plain file under a box's repository path and deletes that
 * file again. createMailFile copies the given box's journal, storage, identifier and storage path
 * into a temporary BoxConfig with compression off and no encryption. It then swaps in a flat
 * file-system storage config and lets a temporary BennoBox save the document under this object's
 * id. deleteMailFile rebuilds the file path from the same id.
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
import java.nio.file.Path;
import java.nio.file.Paths;

public class FSMailFile implements IMailFile {

	private MailDocumentId documentId;

	public FSMailFile(MailDocumentId documentId) {
		this.documentId = documentId;
	}

	public void createMailFile(MailDocument document, IBox box, boolean readOnly) throws FailedArchivingException, ArchiveException {

		BoxConfig boxConfig = createTempBoxConfig(box);
		// Replaces the storage config copied by createTempBoxConfig; zero subdirectories and zero
		// directory length give no nested directories below the box.
		boxConfig.setBoxStorageConfig( createTempFsBoxStorageConfig() );
		BennoBox tempBennoBox = new BennoBox(box.getBoxHolder(), boxConfig, box.getRepoPath(), readOnly);

		tempBennoBox.saveDocument(document, documentId);
	}

	public void deleteMailFile(String repoPath) throws IOException {
		FSBoxStorageConfig boxStorageConfig = new FSBoxStorageConfig();
		boxStorageConfig.setDriver("fs");
		// Path is absolute: separator, repoPath, internal box identifier, then hash hex followed
		// by duplicate-id hex and the suffix for no compression, the settings createMailFile
		// configures. A missing file is not an error.
		Path filePath = Paths.get( File.separator + repoPath + File.separator + documentId.getInternalBoxIndentifier() + File.separator + documentId.getHashHex() + documentId.getDuplicateIdHex() + CompressionUtil.getCompressionSuffix(IBox.CompressionType.none));
		Files.deleteIfExists( filePath );
	}

	private BoxConfig createTempBoxConfig(IBox box) {
		BoxConfig tempBoxConfig = new BoxConfig();
		tempBoxConfig.setJournalConfig(box.getBoxConfig().getJournalConfig());
		tempBoxConfig.setBoxStorageConfig(box.getBoxConfig().getBoxStorageConfig());
		tempBoxConfig.setIdentifier(box.getBoxConfig().getIdentifier());
		tempBoxConfig.setStoragePath(box.getBoxConfig().getStoragePath());
		// Compression and encryption are turned off here whatever the source box uses.
		tempBoxConfig.setCompression(IBox.CompressionType.none);
		tempBoxConfig.setEncryption(null);
		return tempBoxConfig;
	}

	private FSBoxStorageConfig createTempFsBoxStorageConfig() {
		FSBoxStorageConfig tempBoxStorageConfig = new FSBoxStorageConfig();
		tempBoxStorageConfig.setDirLength(0);
		tempBoxStorageConfig.setSubdirs(0);
		tempBoxStorageConfig.setDriver("fs");
		return tempBoxStorageConfig;
	}
}
