package de.brametor.mailarchive.bennoimport.core.services;

import de.brametor.mailarchive.bennoimport.core.models.authorization.AuthorizationResponse;
import de.brametor.mailarchive.bennoimport.core.models.authorization.UploadResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * This interface defines the contract for handling mail processing.
 * <p>
 * It extends {@link Serializable} so that implementing classes can be serialized.
 */
public interface IMailHandling extends Serializable {

    /**
     * Processes a mail from the given input stream and uploads the results to a target URL.
     *
     * @param mailInputStream the input stream containing the mail content
     * @param authorizationResponse the response object containing authorization details
     * @param headers the map of HTTP headers to be included in the upload
     * @param gwHeaders the list of gateway headers to be added or processed
     * @return a {@link UploadResponse} indicating the result of the upload operation
     * @throws IOException if an I/O error occurs during processing
     */
    UploadResponse processMail(InputStream mailInputStream, AuthorizationResponse authorizationResponse, Map<String, String> headers, List<String> gwHeaders) throws IOException;

    /**
     * Processes a mail from the given input stream and writes the results to a local file.
     *
     * @param mailInputStream the input stream containing the mail content
     * @return a {@link UploadResponse} indicating the result of the write operation
     * @throws IOException if an I/O error occurs during processing
     */
    UploadResponse processMail(InputStream mailInputStream) throws IOException;
}
