/*
 * Builds and runs an embedded Jetty server with two multipart upload endpoints under /rest, one
 * for archive and one for inbox, each guarded by its own authorization filter. A caller first
 * calls configureHttpsServer or configureHttpServer, which fill the server, httpConfig and context
 * fields in a fixed order. Only after that do startServer and stopServer act; before configuration
 * they do nothing. setupServletContext creates the shared services once and hands them to both
 * servlet builders. createMailHandlingService assembles a separate processing chain for each
 * servlet from the Benno configuration.
 */
package de.brametor.mailarchive.bennoimport.rest;

import de.brametor.mailarchive.bennoimport.core.auth.RequestService;
import de.brametor.mailarchive.bennoimport.core.auth.RestCall;
import de.brametor.mailarchive.bennoimport.core.client.RestHttpClientFactory;
import de.brametor.mailarchive.bennoimport.core.services.CalculateChecksumService;
import de.brametor.mailarchive.bennoimport.core.services.DirectoryHandler;
import de.brametor.mailarchive.bennoimport.core.services.FileHandler;
import de.brametor.mailarchive.bennoimport.core.services.ICalculateChecksum;
import de.brametor.mailarchive.bennoimport.core.services.IDirectoryHandler;
import de.brametor.mailarchive.bennoimport.core.services.IFileHandler;
import de.brametor.mailarchive.bennoimport.core.services.IMailDelete;
import de.brametor.mailarchive.bennoimport.core.services.IMailHandling;
import de.brametor.mailarchive.bennoimport.core.services.IMailProcessing;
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
import de.brametor.mailarchive.bennoimport.core.services.RestUploadMail;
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
import de.brametor.mailarchive.bennoimport.core.utils.BennoRestSslUtils;
import de.brametor.mailarchive.bennoimport.rest.config.yaml.Benno;
import de.brametor.mailarchive.bennoimport.rest.config.yaml.rest.SslKeyStore;
import de.brametor.mailarchive.bennoimport.rest.endpoints.ArchiveServlet;
import de.brametor.mailarchive.bennoimport.rest.endpoints.InboxServlet;
import de.brametor.mailarchive.bennoimport.rest.filter.ArchiveAuthorizationRequestFilter;
import de.brametor.mailarchive.bennoimport.rest.filter.InboxAuthorizationRequestFilter;
import de.brametor.mailarchive.bennoimport.rest.handler.AuthorizationHeaderFactory;
import de.brametor.mailarchive.bennoimport.rest.models.EndpointCounterFactory;
import de.brametor.mailarchive.bennoimport.rest.services.ILocalFileHandling;
import de.brametor.mailarchive.bennoimport.rest.services.IStorageUrlHandling;
import de.brametor.mailarchive.bennoimport.rest.services.LocalFileHandlingService;
import de.brametor.mailarchive.bennoimport.rest.services.MailHandlingService;
import de.brametor.mailarchive.bennoimport.rest.services.MailProcessingService;
import de.brametor.mailarchive.bennoimport.rest.services.StorageUrlHandlingService;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.MultipartConfigElement;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.EnumSet;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class JettyServer {

  private static final Logger LOGGER = LogManager.getLogger(JettyServer.class);
  /**
   * Relative to the process working directory; both servlets use it as their multipart location,
   * where the container stores uploaded parts.
   */
  private static final String TMP_DIRECTORY = "./tmp";
  private static final String CONTEXT_PATH = "/rest";
  private static final String ARCHIVE_SERVLET_PATH = "/archive/*";
  private static final String INBOX_SERVLET_PATH = "/inbox/*";

  /**
   * Created anew in setupServerConnector, so each configure call replaces any earlier server; null
   * until a configure method has run.
   */
  private Server server;
  /**
   * setupServerConnector reads this on the HTTPS path, so it must be set before that call.
   */
  private HttpConfiguration httpConfig;
  private ServletContextHandler context;

  /**
   * The key store is loaded first, so a bad certificate or key setting throws before any field is
   * touched. httpConfig must exist before setupServerConnector builds the HTTP/1.1 factory from
   * it, and setupServletContext attaches its handler to the server that setupServerConnector
   * creates.
   */
  public void configureHttpsServer(String host, int port, Benno bennoConfig)
      throws CertificateException, IOException, NoSuchAlgorithmException, KeyStoreException {
    SslConnectionFactory sslConnectionFactory =
        createSslConnectionFactory(bennoConfig.getRestServer().getSslKeyStore());

    createHttpsConfiguration(port);
    setupServerConnector(host, port, sslConnectionFactory);
    setupServletContext(bennoConfig);
  }

  /**
   * Plain HTTP variant: no key store is read, and the null SSL factory makes setupServerConnector
   * build a default connector.
   */
  public void configureHttpServer(String host, int port, Benno bennoConfig) {
    createHttpConfiguration();
    setupServerConnector(host, port, null);
    setupServletContext(bennoConfig);
  }

  /**
   * The secure scheme and port tell Jetty which scheme and port count as secure, here the same
   * port the connector listens on. SecureRequestCustomizer marks requests from the TLS connection
   * as secure and exposes their TLS details.
   */
  private void createHttpsConfiguration(int port) {
    httpConfig = new HttpConfiguration();
    httpConfig.setSecureScheme("https");
    httpConfig.setSecurePort(port);
    httpConfig.setSendXPoweredBy(true);
    httpConfig.setSendServerVersion(true);
    SecureRequestCustomizer src = new SecureRequestCustomizer();
    // With the SNI host check off, a request is not rejected when its Host header does not match
    // the certificate's host names.
    src.setSniHostCheck(false);
    httpConfig.addCustomizer(src);
  }

  private void createHttpConfiguration() {
    httpConfig = new HttpConfiguration();
  }

  private SslConnectionFactory createSslConnectionFactory(SslKeyStore sslKeyStoreConfig)
      throws CertificateException, IOException, NoSuchAlgorithmException, KeyStoreException {
    // The cast requires the util to return the server-side subclass and throws ClassCastException
    // otherwise; the checked exceptions propagate unchanged to configureHttpsServer.
    SslContextFactory.Server sslContextFactory =
        (SslContextFactory.Server) BennoRestSslUtils.createSslContextFactory(true,
            sslKeyStoreConfig.getSslCertPath(),
            sslKeyStoreConfig.getSslPrivateKeyPath(),
            sslKeyStoreConfig.getSslKeyStorePass(),
            sslKeyStoreConfig.getSslKeyStoreType(),
            "Benno-Import-Rest");

    // The second argument names the protocol that follows TLS; it matches the
    // HttpConnectionFactory protocol, so decrypted bytes flow into the HTTP/1.1 factory placed
    // after it in setupServerConnector.
    return new SslConnectionFactory(sslContextFactory, "http/1.1");
  }

  private void setupServerConnector(String host, int port,
      SslConnectionFactory sslConnectionFactory) {
    server = new Server();
    ServerConnector connector;
    if (sslConnectionFactory != null) {
      HttpConnectionFactory http11 = new HttpConnectionFactory(httpConfig);
      // The array order is the chain order: TLS first, then HTTP/1.1 built from httpConfig.
      connector = new ServerConnector(server, new ConnectionFactory[]{sslConnectionFactory, http11});
    } else {
      // Without an SSL factory the connector uses Jetty's default HTTP/1.1 connection factory.
      connector = new ServerConnector(server);
    }
    connector.setPort(port);
    connector.setHost(host);
    server.addConnector(connector);
  }

  /**
   * Must run after setupServerConnector, because its last step calls server.setHandler and a null
   * server would throw NullPointerException. The instances created here (mail delete and write,
   * directory handler, processFile, requestService, fileHandler, streamReader) go to both
   * servlets, and requestService also goes to the filters, so any state they keep is shared across
   * endpoints.
   */
  private void setupServletContext(Benno bennoConfig) {
    context = new ServletContextHandler();
    context.setContextPath(CONTEXT_PATH);

    IMailDelete mailDelete = new MailDelete();
    IMailWrite mailWrite = new MailWrite(mailDelete);
    IDirectoryHandler directoryHandler = new DirectoryHandler();
    IProcessFile processFile =
        new ProcessFile(
            mailWrite,
            bennoConfig.getRestServer().getContainerBlacklist(),
            bennoConfig.getRestServer().getHeader(),
            bennoConfig.getWaitTime(),
            bennoConfig.getInboxEndpoint().isSaveWithGWHeader());
    RequestService requestService =
        new RequestService(
            new RestCall(
                new RestHttpClientFactory(), bennoConfig.getInboxEndpoint().getHttpClient()));
    IFileHandler fileHandler = new FileHandler();
    IStreamReader streamReader =
        new MailStreamReader(bennoConfig.getInboxEndpoint().getSecretHeaders());

    // Each servlet gets its own MailCreator and RestUploadMail, but both wrap the same
    // streamReader and requestService.
    setupArchiveServlet(new MailCreator(streamReader),
        new RestUploadMail(requestService),
        processFile,
        fileHandler,
        bennoConfig,
        directoryHandler);

    setupInboxServlet(new MailCreator(streamReader),
        new RestUploadMail(requestService),
        processFile,
        fileHandler,
        bennoConfig,
        directoryHandler,
        bennoConfig.getInboxEndpoint().getHostnames());

    // Filters are registered after the servlets but still run before them on matching paths,
    // because Jetty places filters ahead of the servlet in each chain.
    setupAuthorizationFilter(requestService, bennoConfig);

    server.setHandler(context);
  }

  private void setupArchiveServlet(MailCreator mailCreator,
      RestUploadMail restUploadMail,
      IProcessFile processFile,
      IFileHandler fileHandler,
      Benno bennoConfig,
      IDirectoryHandler directoryHandler) {
    IMailHandling mailHandlingService =
        createMailHandlingService(mailCreator, restUploadMail, processFile, fileHandler,
            bennoConfig, directoryHandler);

    ArchiveServlet archiveServlet = new ArchiveServlet(mailHandlingService);

    ServletHolder servletHolder = new ServletHolder(archiveServlet);
    // With only a location given, file and request size limits stay at -1 (no limit) and the size
    // threshold at zero, so every part is written under ./tmp.
    servletHolder.getRegistration().setMultipartConfig(new MultipartConfigElement(TMP_DIRECTORY));

    context.addServlet(servletHolder, ARCHIVE_SERVLET_PATH);
  }

  /**
   * The InboxServlet gets a regular mail handling chain plus a journal chain, and the configured
   * host names. The journal chain creates its own validation, checksum and temp file services
   * instead of reusing those built in createMailHandlingService. All of them still share
   * mailCreator, fileHandler, processFile and directoryHandler.
   */
  private void setupInboxServlet(MailCreator mailCreator, RestUploadMail restUploadMail,
      IProcessFile processFile, IFileHandler fileHandler, Benno bennoConfig,
      IDirectoryHandler directoryHandler, List<String> hostnames) {
    IMailHandling mailHandlingService =
        createMailHandlingService(mailCreator, restUploadMail, processFile, fileHandler, bennoConfig,
            directoryHandler);

    IMailValidation mailValidationService = new MailValidationService(mailCreator);
    ICalculateChecksum checksumService = new CalculateChecksumService();
    ITempFileHandling tempFileHandlingService =
        new TempFileHandlingService(fileHandler, bennoConfig.getTempFiles().getTempFolder(),
            processFile, directoryHandler);
    IMicrosoftJournalMailParserFactory microsoftJournalMailParserFactory =
        new MicrosoftJournalMailTextParserFactory();
    IEnvelopeGenerator envelopeGenerator = new BennoMailEnvelopeGenerator();
    IStreamCombiner streamCombiner = new SequenceInputStreamCombiner();
    IJournalMailConverter converter = new MicrosoftJournalMail(microsoftJournalMailParserFactory,
        envelopeGenerator,
        streamCombiner);
    IJournalMailHandlingService journalMailHandlingService =
        new MicrosoftJournalMailHandlingService(converter, tempFileHandlingService,
            mailValidationService, checksumService);

    InboxServlet inboxServlet =
        new InboxServlet(mailHandlingService, journalMailHandlingService, hostnames);

    ServletHolder servletHolder = new ServletHolder(inboxServlet);
    servletHolder.getRegistration().setMultipartConfig(new MultipartConfigElement(TMP_DIRECTORY));

    context.addServlet(servletHolder, INBOX_SERVLET_PATH);
  }

  /**
   * Called once per servlet, so archive and inbox each get distinct validation, checksum, temp
   * file, storage URL and local file services, plus a separate EndpointCounterFactory; any state
   * inside these is kept per endpoint.
   */
  private IMailHandling createMailHandlingService(MailCreator mailCreator,
      RestUploadMail restUploadMail, IProcessFile processFile, IFileHandler fileHandler,
      Benno bennoConfig, IDirectoryHandler directoryHandler) {

    IMailValidation mailValidationService = new MailValidationService(mailCreator);
    ICalculateChecksum checksumService = new CalculateChecksumService();
    ITempFileHandling tempFileHandlingService =
        new TempFileHandlingService(fileHandler, bennoConfig.getTempFiles().getTempFolder(),
            processFile, directoryHandler);
    // Both chains, the archive one included, take minBackends from the inbox endpoint
    // configuration and the JWT settings from the top-level config.
    IStorageUrlHandling storageUrlHandling =
        new StorageUrlHandlingService(restUploadMail, bennoConfig.getJwt(), processFile,
            tempFileHandlingService, new EndpointCounterFactory(
            bennoConfig.getInboxEndpoint().getMinBackends()));
    // The local target directory is the archive endpoint's inbox path for both servlets.
    ILocalFileHandling localFileHandling =
        new LocalFileHandlingService(processFile, bennoConfig.getArchiveEndpoint().getInboxPath(),
            tempFileHandlingService);
    // The storage URL and local file handlers are combined here, and MailHandlingService wraps the
    // result together with validation and checksum.
    IMailProcessing mailProcessingService =
        new MailProcessingService(storageUrlHandling, localFileHandling);

    return new MailHandlingService(mailValidationService, checksumService, mailProcessingService);
  }

  /**
   * Each filter is mapped to exactly its servlet's path pattern, so it guards that one endpoint.
   * Each also gets its own AuthorizationHeaderFactory over the shared requestService.
   */
  private void setupAuthorizationFilter(RequestService requestService, Benno bennoConfig) {
    ArchiveAuthorizationRequestFilter archiveAuthorizationRequestFilter =
        new ArchiveAuthorizationRequestFilter(new AuthorizationHeaderFactory(requestService),
            bennoConfig.getJwt(), bennoConfig.getArchiveEndpoint());
    InboxAuthorizationRequestFilter inboxAuthorizationRequestFilter =
        new InboxAuthorizationRequestFilter(new AuthorizationHeaderFactory(requestService),
            bennoConfig.getJwt(),
            bennoConfig.getInboxEndpoint().getStorageUrl(),
            bennoConfig.getRestServer());
    FilterHolder archiveAuthorizationRequestFilterHolder =
        new FilterHolder(archiveAuthorizationRequestFilter);
    // Under the servlet rules, a request can only switch to async mode when every filter in its
    // chain allows it.
    archiveAuthorizationRequestFilterHolder.setAsyncSupported(true);
    FilterHolder inboxAuthorizationRequestFilterHolder =
        new FilterHolder(inboxAuthorizationRequestFilter);
    inboxAuthorizationRequestFilterHolder.setAsyncSupported(true);

    // Only REQUEST dispatches pass these filters; forward, include, error and async dispatches to
    // these paths are not filtered.
    context.addFilter(archiveAuthorizationRequestFilterHolder, ARCHIVE_SERVLET_PATH,
        EnumSet.of(DispatcherType.REQUEST));
    context.addFilter(inboxAuthorizationRequestFilterHolder, INBOX_SERVLET_PATH,
        EnumSet.of(DispatcherType.REQUEST));
  }

  /**
   * Does nothing when no server was configured or it is already stopped, so a second call, such as
   * from the shutdown hook, has no effect.
   */
  public void stopServer() throws Exception {
    if (server != null && server.isRunning()) {
      LOGGER.info("Shutting down Benno Rest Import service");
      server.stop();
    }
  }

  /**
   * Does nothing before a configure method has run or while the server is running; Jetty start
   * failures propagate as Exception.
   */
  public void startServer() throws Exception {
    if (server != null && !server.isRunning()) {
      server.start();
      LOGGER.info("Benno Rest Import service started");
    }
  }

  /**
   * Null until configureHttpsServer or configureHttpServer has been called.
   */
  public Server getServer() {
    return server;
  }
}
