/*
 * Forwards one mail to a remote URL with an HTTP PUT, using the caller's Authorization header and
 * a Jetty client that is created and stopped per upload. Any status other than 200 throws a
 * ProcessingException. MailHandling catches it and reports it as a 500 response. After a
 * successful upload, the checksum found in the response body is compared with the local one. A
 * mismatch or missing checksum is only logged and does not fail the upload.
 */
package de.brametor.mailarchive.importrest.services;

import de.brametor.mailarchive.importrest.utils.BennoRestImportUtils;

import java.io.InputStream;
import java.util.regex.Matcher;

import javax.ws.rs.ProcessingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.InputStreamRequestContent;
import org.eclipse.jetty.http.HttpMethod;

public class UploadMail {

	private static final Logger LOGGER = LogManager.getLogger(UploadMail.class);

	public void uploadMail(InputStream mailStream, String url, String authHeader, String checksum) throws Exception {
		ContentResponse response = uploadFile(mailStream, url, authHeader);
		// find() locates the first match in the body, and group() returns the whole matched text.
		Matcher successChecksum = BennoRestImportUtils.getChecksumFromResponse(response.getContentAsString());
		if (successChecksum.find()) {
			String remoteChecksum = successChecksum.group();
			// The comparison ignores case, so hex checksums that differ only in letter case still
			// count as equal.
			if (!remoteChecksum.equalsIgnoreCase(checksum))
				LOGGER.warn("The checksum from {} {} is not equal to the local checksum {}.", url, remoteChecksum,
						checksum);
		} else {
			LOGGER.warn("No correct checksum response from {} was given.", url);
		}
	}

	/**
	 * The returned response has already been checked for status 200, and its body is read as a
	 * string.
	 */
	private ContentResponse uploadFile(InputStream mailStream, String url, String authHeader) throws Exception {

		// A new client is built for each upload and always stopped in the finally block, whether
		// the request succeeded or threw.
		HttpClient client = BennoRestImportUtils.clientBuilder(url);

		try {
			Request.Content content = new InputStreamRequestContent(mailStream);
			ContentResponse response = client.newRequest(url).method(HttpMethod.PUT)
					.headers(headers -> headers.add("Authorization", authHeader)).body(content).send();

			// Only exactly 200 counts as success. For example, 201 or 204 also throws.
			if (response.getStatus() != 200) {
				LOGGER.error("Forward to {} was not successful: {} {}", url, response.getStatus(),
						response.getContentAsString());
				// The error message names the user taken from the header, not the credential
				// itself.
				String authUser = BennoRestImportUtils.userFromAuthHeader(authHeader);
				throw new ProcessingException("Upload to " + url + " as \"" + authUser + "\" was not successful: "
						+ response.getStatus() + " " + response.getContentAsString());
			}
							
			LOGGER.info("Forward to {} was successful: {} {}", url, response.getStatus(), response.getContentAsString());
			
			return response;
		} finally {
			try {
				// A failure to stop the client is logged and swallowed, so it cannot hide the
				// upload result or error.
				client.stop();
			} catch (Exception ex) {
				LOGGER.error("Could not stop http-client: {}", ex.getMessage());
			}
		}
	}
}
