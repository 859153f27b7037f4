package de.brametor.mailarchive.utils;

import java.io.UnsupportedEncodingException;

import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Finds the file name of a MIME part: the filename of its Content-Disposition, else the name of
 * its Content-Type, decoded from RFC 2047 words. Returns null when the part has neither.
 */
public class UniversalAttachmentExtractor {

	private static final Logger LOGGER = LogManager.getLogger(UniversalAttachmentExtractor.class);

	private UniversalAttachmentExtractor() {
	}

	public static String extractFilename(Part part) {
		String name = null;
		try {
			name = part.getFileName();
		} catch (MessagingException ex) {
			// a broken header is read again below, parameter by parameter
		}
		if (name == null || name.isEmpty()) {
			name = parameter(part, "Content-Disposition", "filename");
		}
		if (name == null || name.isEmpty()) {
			name = parameter(part, "Content-Type", "name");
		}
		if (name == null || name.isEmpty()) {
			return null;
		}
		try {
			return MimeUtility.decodeText(name).trim();
		} catch (UnsupportedEncodingException ex) {
			return name.trim();
		}
	}

	private static String parameter(Part part, String header, String parameter) {
		try {
			String[] values = part.getHeader(header);
			if (values == null || values.length == 0) {
				return null;
			}
			if (header.equals("Content-Type")) {
				return new ContentType(values[0]).getParameter(parameter);
			}
			return new ContentDisposition(values[0]).getParameter(parameter);
		} catch (ParseException ex) {
			LOGGER.debug("Cannot parse " + header + ": " + ex.getMessage());
		} catch (MessagingException ex) {
			LOGGER.debug("Cannot read " + header + ": " + ex.getMessage());
		}
		return null;
	}
}
