/*
 * Contract for sending a buffered mail to storage backends; MailProcessingService reads true as
 * the minimum backend count reached and false as a failed import.
 */
package de.brametor.mailarchive.bennoimport.rest.services;

import de.brametor.mailarchive.bennoimport.core.models.Mail;
import de.brametor.mailarchive.bennoimport.core.models.authorization.AuthorizationResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * This interface is used to handle storage URLs.
 */
public interface IStorageUrlHandling {
    boolean processMailUrls(ByteArrayOutputStream mailOutputStream, Mail mail, String mailChecksum, AuthorizationResponse authorizationResponse,  Map<String, String> requestHeaders, List<String> hostnames) throws IOException;

}
