/*
 * Builds the SMTP server. It wires the credential validator, uploader and listener into a message
 * handler factory, applies port, limits, auth and TLS settings from configuration, and binds an
 * address if one is configured. When TLS is enabled, a TLS context is created from a JKS keystore
 * built from the configured certificate and private key paths. Any failure there yields null,
 * which createServer turns into an IllegalStateException. All members are static helpers, and the
 * private constructor blocks instantiation.
 */
package de.brametor.mailarchive.bennoimport.smtp.smtp;

import de.brametor.mailarchive.bennoimport.core.auth.RequestService;
import de.brametor.mailarchive.bennoimport.core.auth.RestCall;
import de.brametor.mailarchive.bennoimport.core.client.RestHttpClientFactory;
import de.brametor.mailarchive.bennoimport.core.config.yaml.httpclient.HttpClient;
import de.brametor.mailarchive.bennoimport.core.services.ICalculateChecksum;
import de.brametor.mailarchive.bennoimport.core.services.IMailCreator;
import de.brametor.mailarchive.bennoimport.core.services.ITempFileHandling;
import de.brametor.mailarchive.bennoimport.core.services.msjournal.IJournalMailHandlingService;
import de.brametor.mailarchive.bennoimport.core.utils.BennoRestSslUtils;
import de.brametor.mailarchive.bennoimport.smtp.config.Benno;
import de.brametor.mailarchive.bennoimport.smtp.config.smtp.SMTP;
import de.brametor.mailarchive.bennoimport.smtp.config.smtp.Server;
import de.brametor.mailarchive.bennoimport.smtp.config.smtp.SslKeyStore;
import de.brametor.mailarchive.bennoimport.smtp.listeners.BennoMessageHandlerFactory;
import de.brametor.mailarchive.bennoimport.smtp.listeners.BennoMessageListener;
import de.brametor.mailarchive.bennoimport.smtp.listeners.IBennoMessageListener;
import de.brametor.mailarchive.bennoimport.smtp.request.IMailUploader;
import de.brametor.mailarchive.bennoimport.smtp.request.MailUploader;
import de.brametor.mailarchive.bennoimport.smtp.validators.BennoUsernamePasswordUsernamePasswordValidator;
import de.brametor.mailarchive.bennoimport.smtp.validators.IBasicAuthUsernamePasswordValidator;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.subethamail.smtp.MessageHandlerFactory;
import org.subethamail.smtp.auth.EasyAuthenticationHandlerFactory;
import org.subethamail.smtp.server.SMTPServer;

public class SMTPMailServer {
    private static final Logger LOGGER = LogManager.getLogger(SMTPMailServer.class);

    private SMTPMailServer() {
    }

    public static SSLContext createTlsSslContext(KeyManager[] keyManagers, TrustManager[] trustManagers)
            throws NoSuchAlgorithmException, KeyManagementException {
        // A new SecureRandom seeds the context, and the key and trust managers are used as passed.
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers, trustManagers, new SecureRandom());
        LOGGER.debug("TLS SSL context created");
        return sslContext;
    }

    public static TrustManager[] getTrustManagers(X509TrustManager trustManager) {
        // Wraps the single manager so it fits the array parameter of SSLContext.init.
        return new TrustManager[] { trustManager };
    }

    public static KeyManager[] createKeyManagerArray(KeyStore keyStore, String password)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        // Uses the platform default key manager algorithm. The keystore password is also used to
        // recover the private key, so the key must be stored under it, and a null password fails
        // at toCharArray.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password.toCharArray());
        LOGGER.debug("Create key manager array for SMTP server");
        return kmf.getKeyManagers();
    }

    public static SSLContext createSslContext(SMTP smtpConfig) {
        try {
            // Returns null rather than throwing when no keystore is configured, so callers must
            // check the result.
            if (smtpConfig.getServer().getSslKeyStore() == null) {
                LOGGER.warn("No SSL keystore configured");
                return null;
            }

            // The keystore config is fetched again for the password below and was checked non-null
            // above.
            KeyStore keystore = buildKeystore(smtpConfig.getServer().getSslKeyStore());
            LOGGER.debug("Creating SSL context for SMTP server");
            // null selects the platform's default trust managers
            return createTlsSslContext(
                    createKeyManagerArray(
                            keystore,
                            smtpConfig.getServer().getSslKeyStore().getSslKeyStorePass()),
                    null);
        } catch (CertificateException
                | IOException
                | NoSuchAlgorithmException
                | KeyStoreException
                | UnrecoverableKeyException
                | KeyManagementException ex) {
            // Every listed checked failure is also logged and turned into null, so callers cannot
            // tell a missing keystore from a broken one by the return value.
            LOGGER.error("Failed to create SSL context", ex);
            return null;
        }
    }

    public static KeyStore buildKeystore(SslKeyStore sslKeyStoreConfig)
            throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException {
        LOGGER.debug("Create keystore for SMTP server");
        // Delegates to the shared utility, passing certificate path, private key path, keystore
        // password and a fixed name in that order.
        return BennoRestSslUtils.createJksKeystore(
                sslKeyStoreConfig.getSslCertPath(),
                sslKeyStoreConfig.getSslPrivateKeyPath(),
                sslKeyStoreConfig.getSslKeyStorePass(),
                "benno-import-smtp");
    }

    public static SMTPServer createServer(
            ITempFileHandling tempFileHandling,
            IMailCreator mailCreator,
            ICalculateChecksum calculateChecksum,
            HttpClient httpClientConfig,
            Benno bennoConfig,
            IJournalMailHandlingService journalMailHandlingService) {
        // One validator instance serves both the listener's message-context authentication and the
        // server's AUTH handling below.
        IBasicAuthUsernamePasswordValidator validator = new BennoUsernamePasswordUsernamePasswordValidator();
        IMailUploader mailUploader = new MailUploader(new RequestService(
                new RestCall(new RestHttpClientFactory(), httpClientConfig)));

        // The JWT settings come from the REST endpoint section of the same Benno config.
        IBennoMessageListener listener = new BennoMessageListener(
                validator,
                mailUploader,
                bennoConfig,
                bennoConfig.getRestEndpoint().getJwt(),
                tempFileHandling,
                calculateChecksum,
                mailCreator,
                journalMailHandlingService);

        // The factory shares this single listener across all message handlers it creates.
        MessageHandlerFactory messageHandlerFactory = new BennoMessageHandlerFactory(listener);

        var smtpServerConfig = bennoConfig.getSmtp().getServer();

        var serverBuilder = createBaseServerBuilder(smtpServerConfig, messageHandlerFactory, validator);

        // The TLS flag both makes TLS mandatory in the base builder and triggers context creation
        // here; with TLS off, no keystore is read at all.
        if (smtpServerConfig.isTls()) {
            // Passes the whole SMTP section, and createSslContext reads the keystore settings from
            // its server part.
            SSLContext sslContext = createSslContext(bennoConfig.getSmtp());
            if (sslContext == null) {
                LOGGER.error("TLS is required but no SSL context was created");
                throw new IllegalStateException("TLS is required but no SSL context was created");
            }
            serverBuilder.startTlsSocketFactory(sslContext);
        }

        // Without a configured bind address, the builder keeps its default.
        smtpServerConfig.getBindAddress().ifPresent(serverBuilder::bindAddress);

        return serverBuilder.build();
    }

    public static SMTPServer.Builder createBaseServerBuilder(
            Server smtpServerConfig,
            MessageHandlerFactory messageHandlerFactory,
            IBasicAuthUsernamePasswordValidator validator) {
        // Returns an unbuilt builder so createServer can still add TLS and bind settings. Each
        // call creates a new fixed thread pool sized by the configured thread count, which must be
        // positive or Executors rejects it.
        return SMTPServer.port(smtpServerConfig.getPort())
                .hostName(smtpServerConfig.getHostname())
                .messageHandlerFactory(messageHandlerFactory)
                .maxConnections(smtpServerConfig.getMaxConnections())
                .maxMessageSize(smtpServerConfig.getMaxMessageSize())
                .maxRecipients(smtpServerConfig.getMaxRecipients())
                .requireAuth(smtpServerConfig.isAuth())
                .requireTLS(smtpServerConfig.isTls())
                .executorService(Executors.newFixedThreadPool(smtpServerConfig.getThreads()))
                .authenticationHandlerFactory(new EasyAuthenticationHandlerFactory(validator));
    }
}
