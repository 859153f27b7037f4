/*
 * Sends one mail to every storage URL listed in an authorization response. External URLs get an
 * HTTP upload with a bearer token, internal URLs are left alone, and file URLs are written to a
 * local path. Each endpoint also gets a temp copy, which is handled according to whether delivery
 * succeeded. processMailUrls is the entry point. It replaces the shared endpointCounter field
 * before the private handlers increment it, so the counter reflects only the current call. When
 * there are no storage URLs, the mail goes only to a temp file and the counter keeps its fresh
 * state.
 */
package de.brametor.mailarchive.bennoimport.rest.services;

import de.brametor.mailarchive.bennoimport.core.config.yaml.Jwt;
import de.brametor.mailarchive.bennoimport.core.exceptions.FileIsAlreadyWrittenException;
import de.brametor.mailarchive.bennoimport.core.models.Mail;
import de.brametor.mailarchive.bennoimport.core.models.authorization.AuthorizationResponse;
import de.brametor.mailarchive.bennoimport.core.services.IProcessFile;
import de.brametor.mailarchive.bennoimport.core.services.ITempFileHandling;
import de.brametor.mailarchive.bennoimport.core.services.RestUploadMail;
import de.brametor.mailarchive.bennoimport.core.utils.BennoHeaderUtils;
import de.brametor.mailarchive.bennoimport.core.utils.UrlStringUtils;
import de.brametor.mailarchive.bennoimport.rest.models.EndpointCounter;
import de.brametor.mailarchive.bennoimport.rest.models.EndpointCounterFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Service class for handling storage url and save mail into predefined Endpoint.
 */
public class StorageUrlHandlingService implements IStorageUrlHandling {
    private static final Logger LOGGER = LogManager.getLogger(StorageUrlHandlingService.class);
    private final RestUploadMail restUploadMail;
    private final Jwt jwtConfig;
    private final IProcessFile processFile;
    private final ITempFileHandling tempFileHandling;
    private final EndpointCounterFactory endpointCounterFactory;
    /**
     * Mutable per-call state, replaced at the start of each processMailUrls call.
     * processExternalUrl and processFileUrl increment it, so both rely on it having been created
     * first.
     */
    private EndpointCounter endpointCounter;

    /**
     * Constructor for StorageUrlHandlingService class.
     *
     * @param restUploadMail        instance of RestUploadMail
     * @param jwtConfig             instance of jwt config
     * @param processFile           instance of IProcessFile
     * @param tempFileHandling      instance of temp file handling
     * @param endpointCounterFactory instance of endpoint counter factory
     */
    public StorageUrlHandlingService(RestUploadMail restUploadMail,
                                    Jwt jwtConfig,
                                    IProcessFile processFile,
                                    ITempFileHandling tempFileHandling,
                                    EndpointCounterFactory endpointCounterFactory) {

        this.restUploadMail = restUploadMail;
        this.jwtConfig = jwtConfig;
        this.processFile = processFile;
        this.tempFileHandling = tempFileHandling;
        this.endpointCounterFactory = endpointCounterFactory;
    }

    /**
     * Processes the mail by directing it to storage URL endpoints and creates temp files if required.
     *
     * @param mailOutputStream        the output stream of the mail
     * @param mail                    the mail to process
     * @param mailChecksum            checksum of the mail
     * @param authorizationResponse   response from authorization
     * @param requestHeaders          headers from the incoming request
     * @param hostnames               list of hostnames for internal/external validation
     * @throws IOException if a general I/O error occurs during mail processing
     *
     * @return the result of the endpoint counter's check whether the backends were reached
     */
    @Override
    public boolean processMailUrls(ByteArrayOutputStream mailOutputStream,
                                      Mail mail,
                                      String mailChecksum,
                                      AuthorizationResponse authorizationResponse,
                                      Map<String, String> requestHeaders,
                                      List<String> hostnames) throws IOException {

        // A fresh counter for every mail stops counts from earlier calls leaking in. It must be
        // created before handleStorageUrl runs, because the helpers dereference this field.
        endpointCounter = endpointCounterFactory.create();

        // An empty storage map leaves no endpoint to deliver to. The temp copy is then handled
        // with false, the same flag used below for an unprocessed mail.
        if (authorizationResponse.getData().getStorageUrls().isEmpty()) {
            LOGGER.warn("StorageUrls are empty. Save mail into temp folder.");
            try {
                Path tmpFile = tempFileHandling.createTempFileForStorageUrls(mail, mailChecksum);
                tempFileHandling.handleTempFile(tmpFile, false);
            } catch (Exception ex) {
                LOGGER.error("Can't create tempFile: {}", ex.getMessage());
                // The error is rethrown, so the counter check and return value are never reached
                // on this path.
                throw ex;
            }

        } else {
            handleStorageUrl(authorizationResponse, mail, mailChecksum, requestHeaders, hostnames);
        }
        // This only logs. The count is also zero when every entry was internal, matched no URL
        // kind or failed, because only external and file deliveries increment it.
        if (endpointCounter.isBackendCountZero()) {
            LOGGER.warn("No backend could be reached. The mail is saved under the temp folder.");
        }

        return endpointCounter.checkBackendsReached();
    }

    private void handleStorageUrl(AuthorizationResponse authorizationResponse,
                                  Mail mail,
                                  String mailChecksum,
                                  Map<String, String> headers,
                                  List<String> hostnames) {

        // Declared outside the try so the catch can pass it to handleTempFile. It is reset to null
        // for each entry until that entry's temp file has been created.
        Path localTmpFile = null;

        // Each entry maps an endpoint URL to its gateway header values. A failure in one entry is
        // caught inside the loop body, so later entries are still attempted.
        for (Map.Entry<String, String[]> urlStorageResponse : authorizationResponse.getData().getStorageUrls().entrySet()) {
            localTmpFile = null;
            try {
                localTmpFile = tempFileHandling.createTempFileForStorageUrlsWithGwHeaderAndUrl(mail, mailChecksum,
                        urlStorageResponse.getValue(), urlStorageResponse.getKey());

                // Each endpoint gets a header map built from the request headers plus that entry's
                // gateway values.
                Map<String, String> mailHeaders = BennoHeaderUtils.setBennoGwHeaderToMailHeaders(headers, urlStorageResponse.getValue());
                boolean isMailProcessed = handleStorageUrl(urlStorageResponse, mail, mailChecksum, mailHeaders, hostnames);

                // The temp copy's fate follows the delivery result. For example, an internal URL
                // returns true, so its copy is handled as processed.
                tempFileHandling.handleTempFile(localTmpFile, isMailProcessed);
            } catch (Exception ex) {
                // The temp file may not exist if creating it threw, in which case localTmpFile is
                // still null from the reset above.
                if (localTmpFile != null) {
                    tempFileHandling.handleTempFile(localTmpFile, false);
                }
                LOGGER.warn("Error while processing mail {}: {}. Set mailProcess to false", mailChecksum, ex.getMessage());
            }
        }
    }

    /**
     * Classifies the endpoint in a fixed order: external first, then internal, then file. A URL
     * matching none of these leaves the result false and logs a warning. IOExceptions, including
     * one from building the stream, are caught here and yield false. FileIsAlreadyWrittenException
     * is not caught here, so it reaches the loop's catch instead.
     */
    private boolean handleStorageUrl(Map.Entry<String, String[]> storageUrls,
                                     Mail mail,
                                     String mailChecksum,
                                     Map<String, String> mailHeaders,
                                     List<String> hostnames
    ) throws FileIsAlreadyWrittenException, IOException {

        String storageUrlEndpoint = storageUrls.getKey();
        String[] storageUrlGwHeaders = storageUrls.getValue();
        boolean isMailProcessed = false;

        // The stream is rebuilt from the mail's parts for every endpoint, although only the
        // external branch reads it. Try-with-resources closes it on every path.
        try (ByteArrayOutputStream mailStream = processFile.processStreamFromParts(mail)) {
            if (UrlStringUtils.isExternalUrl(storageUrlEndpoint, hostnames)) {
                processExternalUrl(storageUrlEndpoint, mailStream, mailChecksum, mailHeaders);
                isMailProcessed = true;
            } else if (UrlStringUtils.isInternalUrl(storageUrlEndpoint, hostnames)) {
                LOGGER.debug("Internal URL is detected: {}. Do nothing and save the mail in the supplied file path in the StorageUrl.", storageUrlEndpoint);
                // Returns true without incrementing the counter. Internal endpoints therefore
                // count as processed for the temp file but not as reached backends.
                return true;
            } else if (UrlStringUtils.isFileUrl(storageUrlEndpoint)) {
                processFileUrl(storageUrlEndpoint, mail, mailChecksum, storageUrlGwHeaders);
                isMailProcessed = true;
            }

            if (isMailProcessed) {
                LOGGER.info("Mail with checksum: {} from {} successfully handled to {}",
                        mailChecksum,
                        storageUrlGwHeaders,
                        storageUrlEndpoint);
            } else {
                LOGGER.warn("Cannot handle mail with checksum {} from {} to {}",
                        mailChecksum,
                        storageUrlGwHeaders,
                        storageUrlEndpoint);
            }
        } catch (IOException ex) {
            // The exception is swallowed and the method returns false, so the caller handles the
            // temp copy as unprocessed. If the upload throws, isMailProcessed was never set to
            // true.
            LOGGER.warn("An IOException has occurred for: {} and url: {}. Upload the file manually", mailChecksum, storageUrls);
        }
        return isMailProcessed;
    }

    private void processExternalUrl(String storageUrlEndpoint, ByteArrayOutputStream mailOutputStream, String mailChecksum, Map<String, String> mailHeaders) throws IOException {
        LOGGER.debug("Processing external URL: {} with bearer token authorization", storageUrlEndpoint);
        // The bearer token is derived from the checksum with the configured shared secret and
        // expiration. It is created with the same header map that is then passed to uploadMail.
        BennoHeaderUtils.createBearerTokenHeader(mailChecksum, mailHeaders, jwtConfig.getSharedSecret(), jwtConfig.getExpirationMinutes());
        // The buffered bytes are copied into a new input stream for the upload.
        restUploadMail.uploadMail(new ByteArrayInputStream(mailOutputStream.toByteArray()), storageUrlEndpoint, mailHeaders, mailChecksum);
        // The counter is incremented only after uploadMail returns without throwing.
        endpointCounter.incrementEndpointCounter();
    }

    private void processFileUrl(String storageUrlEndpoint, Mail mail, String mailChecksum, String[] bennoGwHeaders) throws FileIsAlreadyWrittenException, IOException {
        // The target directory comes from the file URL's path. A FileIsAlreadyWrittenException
        // from processFile skips the increment and propagates past the IOException catch to the
        // caller's loop.
        String inboxSavePath = UrlStringUtils.getFileUrlPath(storageUrlEndpoint);
        processFile.processFile(mail, inboxSavePath, bennoGwHeaders, mailChecksum);
        endpointCounter.incrementEndpointCounter();
    }
}
