package de.syrivo.mailarchive.rest.tools;

import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.parser.ParserException;
import de.brametor.mailarchive.rest.api.MailResult;
import de.brametor.mailarchive.rest.api.MultipartItem;
import de.brametor.mailarchive.rest.utils.MimeUtils;
import de.brametor.mailarchive.utils.ListUtil;
import de.brametor.mailarchive.utils.UniversalAttachmentExtractor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.json.JSONException;

/**
 * Builds the JSON views of an archived mail.
 */
public class JsonBuilder {

	private JsonBuilder() {
	}

	/**
	 * Returns the mail's multipart content. A mail whose single part is neither text nor multipart
	 * is listed in attachmentList as attachment 0, and the given multipart is returned unchanged.
	 */
	public static MimeMultipart buildMimeMultipart(MailDocument document, MimeMultipart multipart, List<MultipartItem> attachmentList)
			throws MessagingException, IOException {
		MimeMessage message = MimeUtils.getMimeMesage(document);
		Object content = message.getContent();
		if (content instanceof MimeMultipart) {
			return (MimeMultipart) content;
		}
		if (!(content instanceof String)) {
			MultipartItem item = new MultipartItem();
			item.setName(UniversalAttachmentExtractor.extractFilename(message));
			item.setContentType(ContentType.bareType(message.getContentType()));
			item.setContentDisposition(message.getDisposition());
			try (InputStream in = message.getInputStream()) {
				item.setSize((int) in.transferTo(OutputStream.nullOutputStream()));
			}
			item.setAttachmentId(0);
			attachmentList.add(item);
		}
		return multipart;
	}

	/**
	 * The mail's headers, decoded, as {"header": {name: value}}. A header that occurs more than once
	 * maps to the list of its values.
	 */
	public static Map<String, Object> createHeadersOnlyJsonDocument(MailDocument document) throws JSONException {
		Map<String, Object> result = new LinkedHashMap<>();
		try {
			result.put("header", headers(MimeUtils.getMimeMesage(document)));
		} catch (MessagingException ex) {
			throw new JSONException("Cannot read the mail headers", ex);
		}
		return result;
	}

	public static MailResult createFullJsonDocument(MailDocument document) throws JSONException, IOException, MessagingException, ParserException {
		MimeMessage message = MimeUtils.getMimeMesage(document);
		List<MultipartItem> bodies = new ArrayList<>();
		List<MultipartItem> attachments = new ArrayList<>();
		MimeMultipart multipart = buildMimeMultipart(document, null, attachments);
		if (multipart != null) {
			MimePartResolver.resolveMimeParts(multipart, attachments, bodies, 0);
			MimePartResolver.convertInlineImageToBase64(multipart, bodies);
		} else if (message.getContent() instanceof String) {
			MultipartItem body = new MultipartItem();
			body.setContentType(ContentType.bareType(message.getContentType()));
			body.setData((String) message.getContent());
			bodies.add(body);
		}
		MailResult result = new MailResult();
		result.setHeader(headers(message));
		result.setBody(bodies);
		result.setAttachments(attachments);
		return result;
	}

	private static Map<String, Object> headers(MimeMessage message) throws MessagingException {
		Map<String, Object> headers = new LinkedHashMap<>();
		Enumeration<Header> all = message.getAllHeaders();
		while (all.hasMoreElements()) {
			Header header = all.nextElement();
			ListUtil.putRepeatable(headers, header.getName(), decode(header.getValue()));
		}
		return headers;
	}

	private static String decode(String value) {
		if (value == null) {
			return "";
		}
		try {
			return MimeUtility.decodeText(MimeUtility.unfold(value));
		} catch (UnsupportedEncodingException ex) {
			return MimeUtility.unfold(value);
		}
	}
}
