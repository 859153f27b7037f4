/*
 * Persists a Mail either to disk as an .eml file or into an in-memory byte stream, in one of two
 * layouts. The parts layout writes the GW header, then the secret headers, then the raw mail,
 * while the full layout writes the stored full mail as one block. A disk save first waits for a
 * time that BennoImportUtils derives for the target folder, writes a .tmp file, exposes it under
 * the .eml name by hard link or copy, and finally hands the .tmp path to IMailDelete. An .eml path
 * is returned only on success, and each failure surfaces as an IOException naming fileName.
 */
package de.brametor.mailarchive.bennoimport.core.services;

import de.brametor.mailarchive.bennoimport.core.models.Mail;
import de.brametor.mailarchive.bennoimport.core.utils.BennoImportUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MailWrite implements IMailWrite {

  private static final Logger LOGGER = LogManager.getLogger(MailWrite.class);
  /**
   * Used here only to remove the .tmp file after each disk save, whether that save succeeded or
   * failed.
   */
  private final IMailDelete mailDelete;

  public MailWrite(IMailDelete mailDelete) {
    this.mailDelete = mailDelete;
  }

  @Override
  public String writeMailFromParts(String mailPathString, Mail mail, String fileName,
                                   int waitTime) throws IOException {
    // Both names share the folder and fileName, so for a fileName x the pair is x.tmp and x.eml
    // side by side.
    Path tmpMail = new File(mailPathString, fileName + ".tmp").toPath();
    Path emlMail = new File(mailPathString, fileName + ".eml").toPath();
    try {
      int savingMailWaitTime = BennoImportUtils.determineWaitTimeInMs(new File(mailPathString), waitTime);
      LOGGER.debug("Waiting {} ms and save as {}", savingMailWaitTime, emlMail);
      // The sleep happens before any byte is written, so an interrupt here leaves no .eml behind.
      Thread.sleep(savingMailWaitTime);
      writeMailFromPartsToFS(mail, tmpMail);
      // With a hard link, the .eml name appears only after .tmp has been fully written and closed.
      createLink(tmpMail, emlMail);
    } catch (IOException e) {
      LOGGER.error("Failed to save email to {}", mailPathString, e);
      throw new IOException("Cannot save mail with checksum " + fileName, e);
    } catch (InterruptedException e) {
      // The interrupt status is restored. Nothing is written in this case, so the save is reported
      // as failed.
      LOGGER.warn("Thread interrupted while waiting to save mail", e);
      Thread.currentThread().interrupt();
      throw new IOException("Cannot save mail with checksum " + fileName, e);
    } finally {
      // Runs on every outcome; with a hard link the .eml keeps the data after the .tmp name is
      // removed.
      mailDelete.deleteMailFile(tmpMail);
    }
    return emlMail.toAbsolutePath().toString();

  }

  @Override
  public ByteArrayOutputStream writeMailIntoStreamFromParts(Mail mail) throws IOException {
    ByteArrayOutputStream baoStream = new ByteArrayOutputStream();
    BufferedOutputStream outputStream = new BufferedOutputStream(baoStream);
    writeMailParts(mail, outputStream);
    // Without the flush, bytes still held in the buffer would be missing from baoStream; the
    // buffered stream is left open, which a ByteArrayOutputStream does not need.
    outputStream.flush();

    return baoStream;
  }

  @Override
  public String writeFullMail(String mailPathString, Mail mail, String fileName, int waitTime)
          throws IOException {
    Path tmpMail = new File(mailPathString, fileName + ".tmp").toPath();
    Path emlMail = new File(mailPathString, fileName + ".eml").toPath();
    try {
      int savingMailWaitTime = BennoImportUtils.determineWaitTimeInMs(new File(mailPathString), waitTime);
      LOGGER.debug("Waiting {} ms and save as {}", savingMailWaitTime, emlMail);
      Thread.sleep(savingMailWaitTime);
      writeFullMailToFS(mail, tmpMail);
      createLink(tmpMail, emlMail);
    } catch (IOException e) {
      LOGGER.error("Failed to save email to {}", mailPathString, e);
      throw new IOException("Cannot save mail with checksum " + fileName, e);
    } catch (InterruptedException e) {
      LOGGER.warn("Thread interrupted while waiting to save mail", e);
      Thread.currentThread().interrupt();
      throw new IOException("Cannot save mail with checksum " + fileName, e);
    } finally {
      mailDelete.deleteMailFile(tmpMail);
    }
    return emlMail.toAbsolutePath().toString();
  }

  @Override
  public ByteArrayOutputStream writeMailIntoStreamFullMail(Mail mail) throws IOException {
    ByteArrayOutputStream baoStream = new ByteArrayOutputStream();
    BufferedOutputStream outputStream = new BufferedOutputStream(baoStream);
    writeFullMail(mail, outputStream);
    outputStream.flush();

    return baoStream;
  }
  
  private void createLink(Path tmpMail, Path emlMail) throws IOException {
    try {
      LOGGER.debug("Creating link to eml: {} -> {}", tmpMail, emlMail);
      // Files.createLink makes emlMail a second name for tmpMail's data; it fails if emlMail
      // already exists or the file system refuses hard links.
      Files.createLink(emlMail, tmpMail);
    } catch (IOException ex) {
      LOGGER.debug("Failed to create link to eml: {} -> {}. Copy the .tmp file to .eml", tmpMail, emlMail, ex);
      // Unlike the link, the copy replaces an existing .eml, and an IOException from the copy
      // propagates to the caller's catch.
      Files.copy(tmpMail, emlMail, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  private void writeMailFromPartsToFS(Mail mail, Path tmpMail) throws IOException {
    LOGGER.debug("Writing mail to temporary file: {}", tmpMail);
    try (FileOutputStream mailOutput = new FileOutputStream(tmpMail.toFile());
         BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(mailOutput)) {
      writeMailParts(mail, bufferedOutputStream);
      bufferedOutputStream.flush();
    }
    LOGGER.debug("MailImport written to temporary file: {}", tmpMail);
  }

  private void writeFullMailToFS(Mail mail, Path tmpMail) throws IOException {
    LOGGER.debug("Writing mail to temporary file: {}", tmpMail);
    try (FileOutputStream mailOutput = new FileOutputStream(tmpMail.toFile());
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(mailOutput)) {
      writeFullMail(mail, bufferedOutputStream);
      bufferedOutputStream.flush();
    }
    LOGGER.debug("MailImport written to temporary file: {}", tmpMail);
  }

  private void writeFullMail(Mail mail, BufferedOutputStream outputStream) throws IOException {
    LOGGER.debug("Writing full mail to output stream");
    outputStream.write(mail.getFullMail().toByteArray());
  }

  private void writeMailParts(Mail mail, BufferedOutputStream outputStream) throws IOException {
    // Each part is optional: a null part is skipped, so a Mail holding only raw mail yields just
    // those bytes.
    if (mail.getBennoGwHeader() != null) {
      // The GW header is turned into bytes from its string form using the platform default
      // charset.
      outputStream.write(mail.getBennoGwHeader().toString().getBytes());
      LOGGER.trace("Added GW header to mail output");
    }
    if (mail.getSecretHeaders() != null) {
      outputStream.write(mail.getSecretHeaders().toByteArray());
      LOGGER.trace("Added secret headers to mail output");
    }
    if (mail.getRawMail() != null) {
      outputStream.write(mail.getRawMail().toByteArray());
      LOGGER.trace("Added raw mail to mail output");
    }
  }
}
