package de.brametor.mailarchive.input;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.subethamail.smtp.RejectException;

public class FileHandler {
	String fileSuffix = ".eml";
	String filePrefix = "smtp-";
	String inboxId = "";
	File inboxDir;
	File tempFile;
	FileOutputStream mailOutputStream;
  private static final Logger LOGGER = Logger.getLogger(FileHandler.class);
  boolean debugEnabled = LOGGER.isDebugEnabled();

	public FileHandler(String inboxPath) throws IOException {
		this.inboxDir = new File(inboxPath);
		// With a null suffix the temp file ends in ".tmp", for example smtp-4711.tmp. done() relies
		// on cutting at the last dot.
		this.tempFile = File.createTempFile(filePrefix, null, inboxDir);
		this.inboxId = tempFile.getName();
		mailOutputStream = new FileOutputStream(tempFile);
		if (debugEnabled)
			LOGGER.debug("Open temp file: "+tempFile.getAbsolutePath());
	}

	public String done() throws IOException {
		mailOutputStream.flush();
		// sync() needs the open descriptor, so it must come before close(). The content is on disk
		// before the file gets its .eml name.
		mailOutputStream.getFD().sync();
		mailOutputStream.close();
		String tempFilename = tempFile.getAbsolutePath();
		// Example: /srv/benno/inbox/smtp-4711.tmp gives /srv/benno/inbox/smtp-4711, which then
		// becomes smtp-4711.eml.
		tempFilename = tempFilename.substring(0, tempFilename.lastIndexOf("."));

		// We got all data correct. Write file
		String outputFilename = tempFilename + this.fileSuffix;
		try {
			File outFile = new File(outputFilename);	
			outFile.createNewFile();
			tempFile.renameTo(outFile);
			return outputFilename;
		} catch (IOException ex) {
			LOGGER.error("Cannot write output file " + outputFilename, ex);
			// 451 is a transient SMTP failure, so the sending server may retry later.
			throw new RejectException(451,"Cannot write output file");
		}
	}

	public void destroy() throws IOException {
		mailOutputStream.close();
		tempFile.delete();
	}

	/**
	 * Writes the line to the temp file, encoded with the platform's
	 * default charset.
	 *
	 * @param line
	 * @throws IOException
	 */
	public void put(String line) throws IOException {
		byte[] byteLine = line.getBytes();
		mailOutputStream.write(byteLine, 0, byteLine.length);
	}

}
