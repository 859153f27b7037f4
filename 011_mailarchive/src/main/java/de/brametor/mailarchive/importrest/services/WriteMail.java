/*
 * Saves a mail as a .eml file in two steps, after an optional delay. First it writes a .tmp file
 * holding the GW header, the secret headers and the raw mail, in that order. Then it copies the
 * .tmp file over the .eml name. The .tmp file is removed in the finally block, whether the save
 * worked or not, and any failure is rethrown as an IOException.
 */
package de.brametor.mailarchive.importrest.services;

import de.brametor.mailarchive.importrest.models.Mail;
import de.brametor.mailarchive.importrest.utils.BennoRestImportUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WriteMail {

	private static final Logger LOGGER = LogManager.getLogger(WriteMail.class);
		
    public void saveMail(String address, Mail mail, String fileName, int waitTime) throws InterruptedException, IOException  {
    	
    	// Both paths use the same base name and differ only in extension, so the copy and the
    	// cleanup find the file written below.
    	Path tmpMail = new File(address + File.separator + fileName + ".tmp").toPath();
        Path emlMail = new File(address + File.separator + fileName + ".eml").toPath();

        try {
            // The value is passed to Thread.sleep, so it is in milliseconds. The debug log
            // truncates it to whole seconds, so 1500 ms logs as 1.
            int savingMailWaitTime = BennoRestImportUtils.determineWaitTime(address, waitTime);
            LOGGER.debug("Wait {} seconds before saving the mail", TimeUnit.MILLISECONDS.toSeconds(savingMailWaitTime));
            Thread.sleep(savingMailWaitTime);

            // write tmp mail
            writeMailToFilesystem(mail, address + "/" + fileName + ".tmp");

            // copy mail to eml
            LOGGER.debug("Copy temp file to eml from {} to {}", tmpMail.toAbsolutePath(), emlMail.toAbsolutePath());
            // REPLACE_EXISTING overwrites an .eml file of the same name instead of failing.
            Files.copy(tmpMail, emlMail, StandardCopyOption.REPLACE_EXISTING);
            LOGGER.info("Imported email saved as {}", emlMail.toAbsolutePath());
         } catch (Exception ex) {
            // Any failure in sleeping, writing or copying is rethrown as an IOException that
            // carries the file name and the cause.
            LOGGER.error("Cannot write email to {}", address + File.separator, ex);
            throw new IOException("Cannot save email with checksum " + fileName, ex);
        } finally {
            // Runs on success and on failure, so a half-written .tmp file is removed as well.
            if (Files.exists(tmpMail.toAbsolutePath())) {
            	LOGGER.debug("Delete temp file {} ", tmpMail.toAbsolutePath());
                Files.delete(tmpMail);
            }
        }
    }

    private void writeMailToFilesystem(Mail mail, String inbox) throws IOException {
        LOGGER.trace("Start writing mail to {}", inbox);

        // Closing the buffered wrapper below also closes this file stream.
        FileOutputStream mailOutput = new FileOutputStream(inbox);
        BufferedOutputStream bufferedOutputStream = setMailToBufferedOutputStream(mail, mailOutput);
        bufferedOutputStream.flush();
        bufferedOutputStream.close();

        LOGGER.debug("Temp file was written to {}", inbox);
    }
    
    /**
     * The returned stream is not yet flushed or closed; the caller must do both.
     */
    private BufferedOutputStream setMailToBufferedOutputStream(Mail mail, FileOutputStream mailOutput) throws IOException {
    	
    	BufferedOutputStream mailStream = new BufferedOutputStream(mailOutput);
    	
    	// The GW header comes first, so Container headers end up ahead of everything else in the
    	// saved file.
    	if (mail.getBennoGwHeader() != null) {
    		// getBytes() encodes with the platform default charset.
    		mailStream.write(mail.getBennoGwHeader().toString().getBytes());
    		LOGGER.trace("Add GW header to mail output");
    	}
    		
   		if (mail.getSecretHeaders() != null) {
   			// The secret headers removed by ReadMail are written back here, in front of the
   			// remaining raw mail.
   			mailStream.write((mail.getSecretHeaders().toByteArray()));
   			LOGGER.trace("Add secret header to mail output");
   		}
    		
    	if (mail.getRawMail() != null) {
    		mailStream.write((mail.getRawMail().toByteArray()));
    		LOGGER.trace("Add raw mail to mail output");
		}
    	
    	return mailStream;
    }	
}
