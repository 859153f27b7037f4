/*
 * Parses an uploaded .eml into the full JSON view that JsonBuilder builds for archived mails,
 * without placing it in any box. doPost takes the raw bytes from readMail: the whole request body,
 * or, for a multipart request, the first part after installing upload limits from the REST
 * configuration. An empty mail is refused with 400, and any failure while reading or parsing also
 * gets 400 "Could not parse mailfile".
 */
package de.brametor.mailarchive.rest.servlets;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.config.MultipartConfig;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.rest.BennoRest;
import de.brametor.mailarchive.rest.utils.JsonUtils;
import de.brametor.mailarchive.utils.ILicense;
import de.syrivo.mailarchive.rest.tools.JsonBuilder;

import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.server.Request;

/**
 * Shows how the archive would read a mail without archiving it: the .eml posted as the request
 * body, or as the first part of a multipart/form-data upload (limits from the REST
 * configuration's multipartConfig), is answered in the full JSON view of /mail.
 */
public class BennoEmlTestServlet extends HttpServlet {

	private static final Logger LOGGER = LogManager.getLogger(BennoEmlTestServlet.class);
	private final BennoRest bennoRest;
	private final Benno benno;
	private final ILicense license;

	public BennoEmlTestServlet(BennoRest bennoRest, Benno benno, ILicense license) {
		this.bennoRest = bennoRest;
		this.benno = benno;
		this.license = license;
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setContentType("application/json; charset=UTF-8");
		try {
			byte[] mail = readMail(request);
			// Reached both for an empty body and for a multipart upload without parts.
			if (mail.length == 0) {
				ServletTools.writeError(response, HttpServletResponse.SC_BAD_REQUEST, "no eml given");
				return;
			}
			JsonUtils.write(JsonBuilder.createFullJsonDocument(new MailDocument(mail, null)), response.getWriter());
		} catch (Exception ex) {
			LOGGER.warn("Cannot read the posted eml: " + ex.getMessage());
			ServletTools.writeError(response, HttpServletResponse.SC_BAD_REQUEST, "Could not parse mailfile");
		}
	}

	private byte[] readMail(HttpServletRequest request) throws IOException, ServletException {
		String contentType = request.getContentType();
		// The prefix check ignores case; a request without a content type is read as a raw body.
		if (contentType == null || !contentType.toLowerCase().startsWith("multipart/")) {
			try (InputStream in = request.getInputStream()) {
				return in.readAllBytes();
			}
		}
		MultipartConfig config = bennoRest.getBennoConfig().getBennoRestConfig().getMultipartConfigWithDefaults();
		// Must be set before getParts, which reads this Jetty attribute to parse the upload with
		// these limits.
		request.setAttribute(Request.__MULTIPART_CONFIG_ELEMENT,
				new MultipartConfigElement(config.location, config.maxFileSize, config.maxRequestSize, config.fileSizeThreshold));
		Iterator<Part> parts = request.getParts().iterator();
		// Only the first part is read; any further parts are ignored.
		if (!parts.hasNext()) {
			return new byte[0];
		}
		try (InputStream in = parts.next().getInputStream()) {
			return in.readAllBytes();
		}
	}
}
