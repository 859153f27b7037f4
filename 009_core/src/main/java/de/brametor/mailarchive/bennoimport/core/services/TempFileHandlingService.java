/*
 * Writes each mail to a temporary file through processFile and returns its path; callers later
 * pass that path to handleTempFile with the processing outcome. The storage-URL and
 * local-directory variants first create a subfolder under tempFolder through directoryHandler, and
 * the URL variant also writes the target URL into a ".storageurl" file there. The SMTP and plain
 * storage-URL variants write straight into tempFolder.
 */
package de.brametor.mailarchive.bennoimport.core.services;

import de.brametor.mailarchive.bennoimport.core.models.Mail;
import de.brametor.mailarchive.bennoimport.core.utils.BennoImportUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TempFileHandlingService implements ITempFileHandling {

	private static final Logger LOGGER = LogManager.getLogger(TempFileHandlingService.class);
	/**
	 * Marker file whose content is the target URL, so a hashed folder name can be traced back to
	 * its endpoint.
	 */
	private final String storageFileName = ".storageurl";
	private final IFileHandler fileHandler;
	private final String tempFolder;
	private final IProcessFile processFile;
	private final IDirectoryHandler directoryHandler;

	public TempFileHandlingService(IFileHandler fileHandler, String tempFolder, IProcessFile processFile, IDirectoryHandler directoryHandler) {
		this.fileHandler = fileHandler;
		this.tempFolder = tempFolder;
		this.processFile = processFile;
		this.directoryHandler = directoryHandler;
	}

	@Override
	public Path createTempFileForStorageUrlsWithGwHeaderAndUrl(Mail mail, String mailChecksum, String[] bennoGwHeaders, String targetUrl) throws IOException {
		Path tempEndpointFolder = createMD5TempUrlDirectory(targetUrl);
		fileHandler.createFile(tempEndpointFolder, storageFileName, targetUrl);
		String tempFilePath = processFile.processFile(mail, tempEndpointFolder.toAbsolutePath().toString(), bennoGwHeaders, mailChecksum);
		LOGGER.debug("Created temporary file: {}", tempFilePath);
		return new File(tempFilePath).toPath();
	}

	@Override
	public Path createTempFileForLocalFileWithDirPath(Mail mail, String mailChecksum, String dirPathString) throws IOException {
		Path tempEndpointFolder = createTempFileDirectory(dirPathString);
		String tempFilePath = processFile.processFile(mail, tempEndpointFolder.toAbsolutePath().toString(), mailChecksum);
		LOGGER.debug("Created temporary file: {}", tempFilePath);
		return new File(tempFilePath).toPath();
	}

	/**
	 * MD5 hex gives a fixed 32-character folder name, so the slashes and colons of the URL never
	 * reach the path.
	 */
	private Path createMD5TempUrlDirectory(String url) throws IOException {
		String md5UrlString = BennoImportUtils.createMd5String(url);
		Path tempEndpointFolder = Path.of(tempFolder, md5UrlString);
		directoryHandler.createDirectory(tempEndpointFolder);
		return tempEndpointFolder;
	}

	/**
	 * The path is resolved below tempFolder, e.g. "/tmp/import" and "inbox" give
	 * "/tmp/import/inbox".
	 */
	private Path createTempFileDirectory(String path) throws IOException {
		Path tempEndpointFolder = Path.of(tempFolder, path);
		directoryHandler.createDirectory(tempEndpointFolder);
		return tempEndpointFolder;
	}

	@Override
	public Path createTempFileForStorageUrls(Mail mail, String mailChecksum) throws IOException {
		String tempFilePath = processFile.processFile(mail, tempFolder, mailChecksum);
		LOGGER.debug("Created temporary file: {}", tempFilePath);
		return new File(tempFilePath).toPath();
	}

	@Override
	public Path createTempFileForSMTP(Mail mail, String mailChecksum, String[] bennoGwHeaders) throws IOException {
		String tempFilePath = processFile.processFile(mail, tempFolder, bennoGwHeaders, mailChecksum);
		LOGGER.debug("Created temporary file: {}", tempFilePath);
		return new File(tempFilePath).toPath();
	}

	@Override
	public void handleTempFile(Path tempFilePath, boolean mailProcessed) {
		try {
			if(mailProcessed){
				LOGGER.debug("The file has been successfully processed. Deleting temporary file: {}", tempFilePath.getFileName());
				fileHandler.removeFile(tempFilePath.toAbsolutePath());
			} else if(null != tempFilePath){
				LOGGER.debug("The file could not be processed and therefore remains in the temporary folder. File is: {}", tempFilePath.getFileName());
			} else {
				LOGGER.debug("The file could not be processed and therefore remains in the temporary folder.");
			}
		} catch(IOException ex){
			LOGGER.warn("Error handling temp file");
			LOGGER.debug(ex);
		}
	}
}
