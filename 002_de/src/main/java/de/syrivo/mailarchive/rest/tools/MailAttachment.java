package de.syrivo.mailarchive.rest.tools;

import de.brametor.mailarchive.rest.utils.FilenameSuffixChecker;
import de.brametor.mailarchive.utils.UniversalAttachmentExtractor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.mail.BodyPart;
import javax.mail.MessagingException;

/**
 * File name, bare content type and decoded size of an attachment part.
 */
public class MailAttachment {

	private String filename;
	private String contentType;
	private int size;

	public MailAttachment() {
	}

	public MailAttachment(BodyPart bodyPart) throws MessagingException, IOException {
		this.filename = UniversalAttachmentExtractor.extractFilename(bodyPart);
		this.contentType = ContentType.bareType(bodyPart);
		try (InputStream in = bodyPart.getInputStream()) {
			this.size = (int) in.transferTo(OutputStream.nullOutputStream());
		}
	}

	public String getFilename() {
		return filename;
	}

	public String getContentType() {
		return contentType;
	}

	public int getSize() {
		return size;
	}

	/**
	 * A calendar part is named after its Content-ID as an .ics file; without an id it is
	 * "invite.ics".
	 */
	public String identifyFilename(String contentId) {
		if (contentId == null || contentId.isEmpty() || contentId.equals("empty")) {
			return "invite.ics";
		}
		return FilenameSuffixChecker.ensureSuffix(contentId, "ics");
	}
}
