/*
 * Chooses the archive file name for a mail and hands the mail to IMailWrite for saving or
 * streaming. The name comes from the checksum plus a container name taken from GW headers, the
 * fixed "no-container", or an empty name. Before saving, any file in the target folder whose name
 * starts with that computed name causes FileIsAlreadyWrittenException. The parts layout is written
 * when GW headers are kept, the full-mail layout otherwise.
 */
package de.brametor.mailarchive.bennoimport.core.services;

import de.brametor.mailarchive.bennoimport.core.exceptions.FileIsAlreadyWrittenException;
import de.brametor.mailarchive.bennoimport.core.models.Container;
import de.brametor.mailarchive.bennoimport.core.models.Mail;
import de.brametor.mailarchive.bennoimport.core.utils.BennoImportUtils;
import de.brametor.mailarchive.bennoimport.core.utils.FileCheckerUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProcessFile implements IProcessFile {

  private static final Logger LOGGER = LogManager.getLogger(ProcessFile.class);

  private static final String FALLBACK_CONTAINER_NAME = "no-container";

  private final String mailHeader;
  private final String[] containerBlacklist;
  private final IMailWrite writeMail;
  private final int waitTime;
  /**
   * When false, the first processFile ignores any GW headers and always saves the full mail under
   * the plain checksum name.
   */
  private final boolean saveWithGwHeader;

  public ProcessFile(IMailWrite writeMail,
                     String[] containerBlacklist,
                     String mailHeader,
                     int waitTime,
                     boolean saveWithGwHeader) {
    this.writeMail = writeMail;
    this.containerBlacklist = containerBlacklist;
    this.mailHeader = mailHeader;
    this.waitTime = waitTime;
    this.saveWithGwHeader = saveWithGwHeader;
  }

  @Override
  public String processFile(Mail mail, String path, String[] mailHeaders, String mailChecksum)
    throws FileIsAlreadyWrittenException, IOException {

    if (!saveWithGwHeader) {
      String fileName = fileWithoutGwHeader(path, mailChecksum);
      return saveMailFromFullMail(path, mail, fileName);
    }
    String fileName;
    // With headers, the container's header is stored on the mail first; the fallback leaves the
    // mail's GW header as it was.
    if (hasBennoGwHeaders(mailHeaders)) {
      fileName = fileWithBennoGwHeader(mail, path, mailHeaders, mailChecksum);
    } else {
      fileName = fileWithStandardGwHeader(path, mailChecksum);
    }

    return saveMailFromParts(path, mail, fileName);
  }

  @Override
  public ByteArrayOutputStream processStreamFromParts(Mail mail) throws IOException {
    return writeMail.writeMailIntoStreamFromParts(mail);
  }

  @Override
  public String processFile(Mail mail, String path, String mailChecksum) throws FileIsAlreadyWrittenException, IOException, InvalidParameterException {
    // The empty initial value is always overwritten by one of the two branches.
    String fileName = "";
    // Only null selects the plain name; a non-null list, even an empty one, goes through the
    // container path.
    if (mail.getBennoGwHeaderList() != null) {
      fileName = fileWithBennoGwHeader(mail, path, mail.getBennoGwHeaderList().toArray(new String[0]), mailChecksum);
    } else {
      fileName = fileWithoutGwHeader(path, mailChecksum);
    }
    return saveMailFromFullMail(path, mail, fileName);
  }

  @Override
  public ByteArrayOutputStream processStreamFullFromFullMail(Mail mail) throws IOException {
    return writeMail.writeMailIntoStreamFullMail(mail);
  }

  private String fileWithBennoGwHeader(Mail mail, String path, String[] bennoGwHeaders, String checksum)
    throws FileIsAlreadyWrittenException, IOException {
    Container container = createContainer(bennoGwHeaders,
      containerBlacklist, mailHeader);
    LOGGER.trace("Container and GW-header object: {}", container);

    // The mail is changed before the duplicate check, so it carries the container header even when
    // the save is then refused.
    mail.setBennoGwHeaders(container.getHeader());
    LOGGER.debug("Set GW-headers: {},  for: {}", container.getHeader(), checksum);

    checkIfMailExists(checksum, container.getContainerFileName().toString(), path);
    String fileName = generateFileName(checksum, container.getContainerFileName().toString());
    return fileName;
  }

  private String fileWithStandardGwHeader(String path, String checksum)
    throws FileIsAlreadyWrittenException, IOException {
    checkIfMailExists(checksum, FALLBACK_CONTAINER_NAME, path);
    LOGGER.debug("Save file with standard GW-headers: {}", checksum);
    String fileName = generateFileName(checksum, FALLBACK_CONTAINER_NAME);
    return fileName;
  }

  private String fileWithoutGwHeader(String path, String checksum)
    throws FileIsAlreadyWrittenException, IOException {
    checkIfMailExists(checksum, "", path);
    LOGGER.debug("Save file without GW-headers: {}", checksum);
    String fileName = generateFileName(checksum, "");
    return fileName;
  }

  private void checkIfMailExists(String checksum, String fallbackContainerName, String path)
    throws FileIsAlreadyWrittenException, IOException {
    try {
      // Existence is a prefix match on the computed name inside path, so any file beginning with
      // that name counts as a duplicate.
      boolean fileExists = checkIfFileExists(checksum, fallbackContainerName, path);
      if (fileExists) {
        LOGGER.debug("File with checksum: {} already exists in {}", checksum, path);
        throw new FileIsAlreadyWrittenException(
          "Mail with checksum " + checksum + " already exists in " + path);
      }
    } catch (IOException ex) {
      // IOExceptions are logged with checksum and folder and rethrown unchanged; only the
      // duplicate case becomes FileIsAlreadyWrittenException.
      LOGGER.error("Error while checking if mail with checksum {} exists in {}", checksum, path);
      throw ex;
    }
  }

  /**
   * Example: {} and {""} give false, while {"x"} and {"", ""} give true; only a single empty entry
   * is treated like no headers.
   */
  private boolean hasBennoGwHeaders(String[] bennoGwHeaders) {
    return bennoGwHeaders.length > 0 &&
      (bennoGwHeaders.length > 1 || !bennoGwHeaders[0].isEmpty());
  }

  private Container createContainer(String[] containers, String[] containerBlacklist,
                                    String mailHeader) {
    // Arrays.asList gives fixed-size views over the arrays, so both are copied into fresh
    // ArrayLists before reaching Container.
    return new Container(
      new ArrayList<>(Arrays.asList(containerBlacklist)),
      new ArrayList<>(Arrays.asList(containers)),
      mailHeader);
  }

  private boolean checkIfFileExists(String checksum, String containerName, String path)
    throws IOException {
    // Uses the same naming helper as generateFileName, keeping the duplicate check and the saved
    // name in step.
    String fileName = BennoImportUtils.setFilename(checksum, containerName);
    return FileCheckerUtils.existsFilePrefixOnSystem(path, fileName);
  }

  private String generateFileName(String checksum, String containerName) {
    String fileName = BennoImportUtils.setFilename(checksum, containerName);
    LOGGER.debug("Name of file is: {}", fileName);
    return fileName;
  }

  private String saveMailFromParts(String path, Mail mail, String fileName) throws IOException {
    // waitTime is passed through unchanged; MailWrite turns it into the actual delay for the
    // folder.
    String fullPath = writeMail.writeMailFromParts(path, mail, fileName, waitTime);
    LOGGER.debug("Part mail is saved as: {}/{}.eml", path, fileName);
    return fullPath;
  }

  private String saveMailFromFullMail(String path, Mail mail, String fileName) throws IOException {
    String fullPath = writeMail.writeFullMail(path, mail, fileName, waitTime);
    LOGGER.debug("Raw mail is saved as: {}/{}.eml", path, fileName);
    return fullPath;
  }
}
