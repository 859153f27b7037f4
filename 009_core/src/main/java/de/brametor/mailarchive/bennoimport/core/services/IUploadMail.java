/*
 * Uploads a mail stream to a URL with given headers and file name; failures surface as
 * IOException.
 */
package de.brametor.mailarchive.bennoimport.core.services;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public interface IUploadMail {

    void uploadMail(InputStream mailStream, String url, Map<String, String> headers, String fileName) throws IOException;

}
