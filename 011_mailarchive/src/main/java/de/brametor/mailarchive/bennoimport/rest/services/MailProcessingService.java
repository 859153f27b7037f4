/*
 * Turns the outcome of a storage step into an UploadResponse. Remote storage succeeds only if the
 * storage URL handler reports enough backends reached. Local storage succeeds whenever writing
 * returns without an exception. Exceptions from either step are not caught here and pass to the
 * caller.
 */
package de.brametor.mailarchive.bennoimport.rest.services;

import de.brametor.mailarchive.bennoimport.core.models.Mail;
import de.brametor.mailarchive.bennoimport.core.models.authorization.AuthorizationResponse;
import de.brametor.mailarchive.bennoimport.core.models.authorization.UploadResponse;
import de.brametor.mailarchive.bennoimport.core.services.IMailProcessing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class MailProcessingService implements IMailProcessing {


    private final IStorageUrlHandling storageUrlHandling;
    private final ILocalFileHandling localFileHandling;

    public MailProcessingService(IStorageUrlHandling storageUrlHandling, ILocalFileHandling localFileHandling) {
        this.storageUrlHandling = storageUrlHandling;
        this.localFileHandling = localFileHandling;
    }

    public UploadResponse processMailUrls(ByteArrayOutputStream mailOutputStream, Mail mail, String mailChecksum, AuthorizationResponse authorizationResponse, Map<String, String> requestHeaders, List<String> hostnames) throws IOException{

        boolean backendsReached = storageUrlHandling.processMailUrls(mailOutputStream, mail, mailChecksum, authorizationResponse, requestHeaders, hostnames);
        // true gives 200 with the success text; false gives 500 saying the endpoint minimum was
        // missed. Both responses carry the checksum.
        if (backendsReached) {
            return new UploadResponse(mailChecksum, "Mail import was successful", 200, mailChecksum);

        } else {
            return new UploadResponse(mailChecksum, "The minimum number of endpoints was not reached", 500, mailChecksum);
        }
    }

    public UploadResponse processLocalFile(ByteArrayOutputStream mailOutputStream, Mail mail, String mailChecksum) throws IOException{

        localFileHandling.processLocalFile(mailOutputStream, mail, mailChecksum);

        // With LocalFileHandlingService, an already-written mail also returns normally, so it also
        // yields 200.
        return new UploadResponse(mailChecksum, "Mail import was successful", 200, mailChecksum);
    }
}
