package de.brametor.mailarchive.rest.utils;

import de.brametor.mailarchive.maildocument.MailDocument;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

public class MimeUtils {

	private MimeUtils() {
	}

	/**
	 * The archived mail as a MIME message.
	 */
	public static MimeMessage getMimeMesage(MailDocument document) throws MessagingException {
		return document.getMimeMesage();
	}
}
