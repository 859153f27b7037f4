package de.brametor.mailarchive.importrest.services;

import de.brametor.mailarchive.importrest.config.authorization.AuthorizationResponse;
import de.brametor.mailarchive.importrest.config.authorization.UploadResponse;
import de.brametor.mailarchive.importrest.config.yaml.ConfigurationHandler;
import de.brametor.mailarchive.importrest.models.Mail;
import de.brametor.mailarchive.importrest.utils.BennoRestImportUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MailHandling {

	private static final Logger LOGGER = LogManager.getLogger(MailHandling.class);
	
	/**
	 * Storage URL key that stands for the configured standard path. It has no regex
	 * metacharacters, so matches() only accepts the exact key.
	 */
	private final String standardPathFallbackName = "standardPath";
	private final AuthorizationResponse authorizationResponse;
	
	private final String authHeader;

	public MailHandling(AuthorizationResponse authorizationResponse, String authHeader) {
		this.authorizationResponse = authorizationResponse;
		this.authHeader = authHeader;
	}
	
	/**
	 * Returns 200 for both a routed save and a fallback save, and 500 for an empty mail or any
	 * exception. finalFileName holds the name from the last disk write only, and stays empty when
	 * the mail was only uploaded.
	 */
	public UploadResponse processMail(InputStream uploadedInputStream) throws Exception {
		String checksum = "";
		String finalFileName = "";
		boolean mailProcessed = false;
		try {
			// The upload is copied into memory so it can be read more than once: once here for
			// parsing, and once more for each HTTP target.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			uploadedInputStream.transferTo(baos);
			InputStream mailUploadStream = new ByteArrayInputStream(baos.toByteArray());

			Mail mail = readMail(mailUploadStream);
			// readMail returns null only when the stream has no bytes at all.
			if (mail == null)
				return new UploadResponse("Sent mail is empty", 500);
			
			checksum = BennoRestImportUtils.calculateMailChecksum(mail.getRawMail());
			
			try {				
				// Every matching entry is handled, so one mail can be uploaded and also saved
				// several times. Keys that match none of the branches are skipped.
				for(Map.Entry<String, String[]> url: authorizationResponse.getData().getStorageurls().entrySet()) {
					//mehrere Zuweisungen möglich
					if( url.getKey().toLowerCase().matches("^https?://.*") && !url.getKey().toLowerCase().contains(ConfigurationHandler.getInstance().getConfig().getBenno().getImporter().getRest().getBaseUri().toLowerCase())) {
						// baos holds the unchanged upload, so remote targets receive the original
						// bytes, including the secret headers that ReadMail split off.
						uploadMail(url.getKey(), baos, checksum, authHeader);
						mailProcessed = true;						
					} else if (url.getKey().matches("^file://.*")) {
						String address = url.getKey().replace("file://", "");
						String[] containers = url.getValue();
						finalFileName = ProcessFile.processFile(mail, address, containers, checksum);
						mailProcessed = true;
					} else if (url.getKey().matches(standardPathFallbackName)) {
						// The key equals the placeholder in full, so the address becomes exactly
						// the configured standard path.
						String address = url.getKey().replace(standardPathFallbackName, ConfigurationHandler.getInstance().getConfig().getBenno().getImporter().getRest().getStandardPath());
						String[] containers = url.getValue();
						finalFileName = ProcessFile.processFile(mail, address, containers, checksum);
						mailProcessed = true;
					}			
				}
			} catch (NullPointerException ex) {
				// A NullPointerException from a missing data object or URL map, or from any call
				// in the loop, resets the flag. The mail then also goes to the fallback path, even
				// if earlier entries had already succeeded.
				mailProcessed = false;
			}
			if (!mailProcessed) {
				String address = ConfigurationHandler.getInstance().getConfig().getBenno().getImporter().getRest().getStandardPath();
				// An empty container array makes ProcessFile use its "no-container" file name.
				finalFileName = ProcessFile.processFile(mail, address, new String[] {}, checksum);
				LOGGER.warn("Mail: {} was not processed correctly. The mail was saved to the default path. If this was not intended, check your configuration.", finalFileName);
				return new UploadResponse(checksum, "Mail: " + checksum + "was not processed correctly. The mail was saved to the default path. If this was not intended, check your configuration.", 200, finalFileName);
			}
			return new UploadResponse(checksum, "Mail import was successful", 200, finalFileName);
		} catch (Exception ex) {
			// checksum is still empty here when the failure happened before it was computed.
			return new UploadResponse(checksum, ex.getMessage(), 500, "");
		}
	}
	
	private Mail readMail(InputStream mailUploadStream) throws IOException {
		ReadMail readMail = new ReadMail();
		return readMail.convertInputStreamToMail(mailUploadStream);
	}
		
	/**
	 * Each call builds a new stream from the buffer, because an upload reads its stream to the
	 * end.
	 */
	private void uploadMail(String url, ByteArrayOutputStream baos, String checksum, String authHeader) throws Exception {
		InputStream tmpMailStream = new ByteArrayInputStream(baos.toByteArray());
		UploadMail uploadMail = new UploadMail(); 		
		uploadMail.uploadMail(tmpMailStream, url, authHeader, checksum);
	}
}
