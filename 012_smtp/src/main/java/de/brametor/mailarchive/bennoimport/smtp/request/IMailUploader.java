/*
 * Contract for sending raw mail bytes with request headers to a URL and returning the server's
 * reply text.
 */
package de.brametor.mailarchive.bennoimport.smtp.request;

import de.brametor.mailarchive.bennoimport.smtp.exceptions.BennoImportSmtpException;

import java.io.IOException;
import java.util.Map;

public interface IMailUploader {
    String uploadMail(Map<String, String> headers, String url, byte[] mailBytes)
            throws IOException, BennoImportSmtpException;
}
