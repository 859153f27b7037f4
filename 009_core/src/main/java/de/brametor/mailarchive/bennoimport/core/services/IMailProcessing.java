/*
 * Two routes that produce an UploadResponse from a mail and its serialized bytes: processMailUrls
 * also takes a gateway header, an authorization response, HTTP headers and container names, while
 * processLocalFile takes a directory path instead.
 */
package de.brametor.mailarchive.bennoimport.core.services;

import de.brametor.mailarchive.bennoimport.core.models.Mail;
import de.brametor.mailarchive.bennoimport.core.models.authorization.AuthorizationResponse;
import de.brametor.mailarchive.bennoimport.core.models.authorization.UploadResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface IMailProcessing {
    UploadResponse processMailUrls(final ByteArrayOutputStream tempFile, Mail mail, String gwHeader, AuthorizationResponse authorizationResponse, Map<String, String> headers, List<String> containers) throws IOException;

    UploadResponse processLocalFile(ByteArrayOutputStream tempFile, Mail mail, String dirPath) throws IOException;

}
