/*
 * Wires the mail import pipeline into a SubEthaSMTP server. build() loads the configuration from
 * the given path, then constructs temp-file handling, mail creation, checksum and Microsoft
 * journal services and passes them to SMTPMailServer.createServer. withConfigPath must be called
 * before build, and the configuration must be loaded before the helper methods run, because each
 * helper reads its settings through ConfigurationHandler.getBenno(). The temp-file handler, mail
 * creator and checksum service are single instances shared by the journal service and the server.
 */
package de.brametor.mailarchive.bennoimport.smtp.smtp;

import de.brametor.mailarchive.bennoimport.core.config.yaml.httpclient.HttpClient;
import de.brametor.mailarchive.bennoimport.core.services.CalculateChecksumService;
import de.brametor.mailarchive.bennoimport.core.services.DirectoryHandler;
import de.brametor.mailarchive.bennoimport.core.services.FileHandler;
import de.brametor.mailarchive.bennoimport.core.services.ICalculateChecksum;
import de.brametor.mailarchive.bennoimport.core.services.IDirectoryHandler;
import de.brametor.mailarchive.bennoimport.core.services.IFileHandler;
import de.brametor.mailarchive.bennoimport.core.services.IMailCreator;
import de.brametor.mailarchive.bennoimport.core.services.IMailDelete;
import de.brametor.mailarchive.bennoimport.core.services.IMailValidation;
import de.brametor.mailarchive.bennoimport.core.services.IMailWrite;
import de.brametor.mailarchive.bennoimport.core.services.IProcessFile;
import de.brametor.mailarchive.bennoimport.core.services.IStreamReader;
import de.brametor.mailarchive.bennoimport.core.services.ITempFileHandling;
import de.brametor.mailarchive.bennoimport.core.services.MailCreator;
import de.brametor.mailarchive.bennoimport.core.services.MailDelete;
import de.brametor.mailarchive.bennoimport.core.services.MailStreamReader;
import de.brametor.mailarchive.bennoimport.core.services.MailValidationService;
import de.brametor.mailarchive.bennoimport.core.services.MailWrite;
import de.brametor.mailarchive.bennoimport.core.services.ProcessFile;
import de.brametor.mailarchive.bennoimport.core.services.TempFileHandlingService;
import de.brametor.mailarchive.bennoimport.core.services.msjournal.BennoMailEnvelopeGenerator;
import de.brametor.mailarchive.bennoimport.core.services.msjournal.IEnvelopeGenerator;
import de.brametor.mailarchive.bennoimport.core.services.msjournal.IJournalMailConverter;
import de.brametor.mailarchive.bennoimport.core.services.msjournal.IJournalMailHandlingService;
import de.brametor.mailarchive.bennoimport.core.services.msjournal.IMicrosoftJournalMailParserFactory;
import de.brametor.mailarchive.bennoimport.core.services.msjournal.IStreamCombiner;
import de.brametor.mailarchive.bennoimport.core.services.msjournal.MicrosoftJournalMail;
import de.brametor.mailarchive.bennoimport.core.services.msjournal.MicrosoftJournalMailHandlingService;
import de.brametor.mailarchive.bennoimport.core.services.msjournal.MicrosoftJournalMailTextParserFactory;
import de.brametor.mailarchive.bennoimport.core.services.msjournal.SequenceInputStreamCombiner;
import de.brametor.mailarchive.bennoimport.smtp.config.ConfigurationHandler;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.subethamail.smtp.server.SMTPServer;

/**
 * Builds smtp server to import mail.
 */
public class SMTPServerBuilder {

  private static final Logger LOGGER = LogManager.getLogger(SMTPServerBuilder.class);
  /**
   * Path of the configuration file; it stays null until withConfigPath is called, and build()
   * rejects null.
   */
  private String configPath;

  /**
   * Fluent setter that returns this builder so the call can be chained with build(). The path may
   * be relative, because build() resolves it against the working directory.
   */
  public SMTPServerBuilder withConfigPath(String configPath) {
    this.configPath = configPath;
    return this;
  }

  /**
   * Builds smtp server with configured settings.
   *
   * @return {@link SMTPServer} instance configured.
   * @throws IOException if setting up the server fails.
   */
  public SMTPServer build() throws IOException {
    if (configPath != null) {
      LOGGER.debug("Load configuration file from {}", configPath);
      // The return value is discarded; the call comes first for its effect, since the helpers
      // below read every setting through the static ConfigurationHandler.getBenno(). Paths.get
      // throws InvalidPathException for a malformed path string.
      ConfigurationHandler.getInstance(Paths.get(configPath).toAbsolutePath());
      ITempFileHandling tempFileHandling = createTempFileHandling();
      return createSmtpServer(tempFileHandling);
    } else {
      LOGGER.error("No configuration file was set");
      // A missing path surfaces as an unchecked IllegalArgumentException, not as the IOException
      // declared by build().
      throw new IllegalArgumentException("No configuration file was set");
    }
  }

  /**
   * Assembles the temp-file service for incoming mail. MailWrite depends on MailDelete, and
   * ProcessFile gets the writer plus the SMTP container blacklist, header and wait time from
   * configuration.
   */
  private static ITempFileHandling createTempFileHandling() throws FileNotFoundException {
    IMailDelete mailDelete = new MailDelete();
    IMailWrite mailWrite = new MailWrite(mailDelete);
    IFileHandler fileHandler = new FileHandler();
    IDirectoryHandler directoryHandler = new DirectoryHandler();
    IProcessFile processFile =
        new ProcessFile(mailWrite,
            ConfigurationHandler.getBenno().getSmtp().getContainerBlacklist(),
            ConfigurationHandler.getBenno().getSmtp().getHeader(),
            ConfigurationHandler.getBenno().getSmtp().getWaitTime(), true);

    // The temp folder comes from the tempFiles section of the configuration, not from the smtp
    // section used above.
    return new TempFileHandlingService(fileHandler,
        ConfigurationHandler.getBenno().getTempFiles().getTempFolder(),
        processFile, directoryHandler);
  }

  /**
   * Builds the server around the given temp-file handler. The same MailCreator and checksum
   * service go both into the journal handling service and directly to SMTPMailServer, so they are
   * shared rather than duplicated.
   */
  private static SMTPServer createSmtpServer(ITempFileHandling tempFileHandling)
      throws FileNotFoundException {
    ICalculateChecksum calculateChecksumService = new CalculateChecksumService();
    // The reader is given an empty, immutable list.
    IStreamReader streamReader = new MailStreamReader(List.of());
    IMailCreator mailCreator =
        new MailCreator(streamReader);
    IJournalMailHandlingService journalMailHandlingService = createJournalMailHandlingService(
        tempFileHandling, mailCreator, calculateChecksumService);
    // The HTTP client is taken from the REST endpoint section, and the whole configuration object
    // is passed on as well.
    HttpClient httpClient = ConfigurationHandler.getBenno().getRestEndpoint().getHttpClient();
    return SMTPMailServer.createServer(tempFileHandling, mailCreator,
        calculateChecksumService, httpClient, ConfigurationHandler.getBenno(), journalMailHandlingService);
  }

  /**
   * Builds the journal-mail path: a converter made of a text parser factory, an envelope generator
   * and a stream combiner, plus a validation service that reuses the caller's MailCreator. These
   * are combined with the shared temp-file handler and checksum service.
   */
  private static IJournalMailHandlingService createJournalMailHandlingService(
      ITempFileHandling tempFileHandling,
      IMailCreator mailCreator,
      ICalculateChecksum calculateChecksumService) {

    IMicrosoftJournalMailParserFactory microsoftJournalMailParserFactory =
        new MicrosoftJournalMailTextParserFactory();
    IEnvelopeGenerator envelopeGenerator = new BennoMailEnvelopeGenerator();
    IStreamCombiner streamCombiner = new SequenceInputStreamCombiner();
    IJournalMailConverter converter =
        new MicrosoftJournalMail(microsoftJournalMailParserFactory, envelopeGenerator,
            streamCombiner);
    IMailValidation mailValidationService = new MailValidationService(mailCreator);

    IJournalMailHandlingService journalMailHandlingService = new MicrosoftJournalMailHandlingService(
        converter, tempFileHandling, mailValidationService, calculateChecksumService
    );
    return journalMailHandlingService;
  }

}
