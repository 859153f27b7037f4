/*
 * Turns one archived mail into a Lucene document and wraps it in an ObservedDocument for
 * LuceneIndexWriter. Metadata becomes single fields, address and domain lists become repeated
 * fields through addStrings, headers are filtered by addHeaders, and the full mail stream becomes
 * a Text field parsed by Tika. Attachment counts come from flattening the MIME tree with
 * getBodyPartList and counting the parts marked inline or attachment. The two date formats are
 * static instances shared by every call.
 */
package de.brametor.mailarchive.index;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.maildocument.ArchivedMailDocument;
import de.brametor.mailarchive.maildocument.Header;
import de.brametor.mailarchive.maildocument.MailMetaData;
import de.brametor.mailarchive.utils.Clock;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.james.mime4j.io.EOLConvertingInputStream;
import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.Field.Index;
import org.apache.lucene.document.Field.Store;
import org.apache.lucene.document.NumericField;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.ParsingReader;

public class LuceneUtils {
	private static final Logger LOGGER = Logger.getLogger(LuceneUtils.class);

	/**
	 * Matched by substring with indexOf, so a header named "TO" or "TYPE" (inside CONTENT-TYPE)
	 * also counts as listed. Of the listed names, only SUBJECT is indexed, under its own fields.
	 */
	private static final String UNINDEXEDHEADERS = "FROM:TO:CC:BCC:SUBJECT:DATE:CONTENT-TYPE:CONTENT-TRANSFER-ENCODING:MIME-VERSION";

	

	/**
	 * Minute precision in UTC. The 12-digit text is parsed to a long for the numeric Date field
	 * and also kept as text for sorting, and in both forms the order follows time order.
	 */
	private static final DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm", Locale.ROOT);
	/**
	 * Millisecond precision; no time zone is set on it here, so it uses the JVM default.
	 */
	private static final DateFormat tsFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.ROOT);
	static {
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	public static ObservedDocument createLuceneDocument(Benno benno, ArchivedMailDocument mailId) {
		Document document = new Document();
		// Indexed unanalyzed because LuceneIndexWriter uses this value as the exact term to
		// replace or delete the document.
		document.add(new Field("id", mailId.getFullDocumentId(), Store.YES, Index.NOT_ANALYZED));

		MailMetaData metaData = mailId.getDocument().getMetaData();
		document.add(new Field("IndexTS", tsFormat.format(Clock.getProvider().newDate()).toString(), Store.YES, Index.NOT_ANALYZED));

		// This NumericField is indexed (true), while Size below is only stored (false) and so
		// cannot be searched by range.
		document.add(new NumericField("Date", Store.YES, true)
				.setLongValue(Long.parseLong(dateFormat.format(metaData.getDate()))));
		document.add(new Field("SortableDate", dateFormat.format(metaData.getDate()).toString(), Store.YES, Index.NOT_ANALYZED));

		document.add(new NumericField("Size", Store.YES, false).setIntValue(metaData.getSize()));
		document.add(new Field("scid", mailId.getDocument().getMetaData().getScid(), Store.YES, Index.ANALYZED));
		document.add(new Field("Timezone", mailId.getDocument().getMetaData().getTimezone(), Store.YES, Index.NO));

		// Each of the four Sender and Recipient lists falls back to the matching From or To list
		// when it is null or empty, so a mail without explicit sender headers still gets Sender
		// fields.
		String[] tempArray = metaData.getSenders();
		if (tempArray == null || tempArray.length == 0) {
			tempArray = metaData.getFroms();
		}

		addStrings(document, tempArray, "Sender", true);

		tempArray = metaData.getSenderDomains();

		if (tempArray == null || tempArray.length == 0) {
			tempArray = metaData.getFromDomains();
		}
		addStrings(document, tempArray, "SenderDomain", true);

		tempArray = metaData.getRecipients();
		if (tempArray == null || tempArray.length == 0) {
			tempArray = metaData.getTos();
		}
		addStrings(document, tempArray, "Recipient", true);

		// This result is added only later, after the attachment block, and is not stored.
		tempArray = metaData.getRecipientDomains();
		if (tempArray == null || tempArray.length == 0) {
			tempArray = metaData.getToDomains();
		}

		// Unflagged mails get "0" without any parsing. A flagged mail gets at least 1, even when
		// counting finds nothing or fetching the MIME message fails: a count of 0 becomes 1, and a
		// count of 3 stays 3.
		if (!metaData.isAttached()) {
			document.add(new Field("hasAttachment", "0", Store.YES, Index.NOT_ANALYZED));
		} else {
			Integer attachmentCount;
			try {
				attachmentCount = getAttachmentCount(mailId.getDocument().getMimeMesage());
				if (attachmentCount == 0) {
					attachmentCount = 1;
				}

			} catch (MessagingException | ClassCastException e) {

				attachmentCount = 1;

			}
			document.add(new Field("hasAttachment", attachmentCount.toString(), Store.YES, Index.NOT_ANALYZED));
		}

		addStrings(document, tempArray, "RecipientDomain", false);

		addStrings(document, metaData.getFroms(), "From", true);
		addStrings(document, metaData.getFromDomains(), "FromDomain", false);
		addStrings(document, metaData.getTos(), "To", true);
		addStrings(document, metaData.getToDomains(), "ToDomain", false);
		addStrings(document, metaData.getCcs(), "Cc", true);
		addStrings(document, metaData.getCcDomains(), "CcDomain", false);

		// Plain and secret headers go through the same filter, and their HEADER- fields are not
		// stored.
		addHeaders(document, metaData.getHeaders());
		addHeaders(document, metaData.getSecretHeaders());

		// The Text field holds a reader, so the mail stream is parsed when the writer indexes the
		// document, not here.
		addTikaField(benno, document, "Text", mailId.getDocument()
				.getMailStream());
		return new ObservedDocument(document);
	}

	private static void addTikaField(Benno benno, Document document,
			String fieldname, InputStream inStream) {
		try {
			// Line endings are normalized before Tika sees the stream. An IOException is only
			// logged, and the document is then returned without a Text field.
			InputStream stream = new EOLConvertingInputStream(inStream);
			document.add(new Field(fieldname, new ParsingReader(
					new GracefulRFC882Parser(benno, document), stream,
					new Metadata(), new ParseContext()), Field.TermVector.NO));
		} catch (IOException ex) {
			LOGGER.warn(ex);
		}
	}

	private static void addHeaders(Document document, Header[] headers) {
		if (headers != null) {
			for (Header header : headers) {
				// Uppercased so that the filter and the SUBJECT check ignore the case of the
				// header name.
				String name = header.getName().toUpperCase();

				if (UNINDEXEDHEADERS.indexOf(name) == -1) {
					// Unlisted headers become HEADER-<NAME>, analyzed but not stored; a repeated
					// header adds the same field name again.
					document.add(new Field("HEADER-" + name, header.getBody(),
							Store.NO, Index.ANALYZED));
				} else if (name.equals("SUBJECT")) {
					// Subject is stored twice: analyzed for word search, and as one unanalyzed
					// term for sorting.
					document.add(new Field("Subject", header.getBody(),
							Store.YES, Index.ANALYZED));
					document.add(new Field("SortableSubject", header.getBody(),
							Store.YES, Index.NOT_ANALYZED));

				}

			}
		}
	}

	private static void addStrings(final Document document,
			final String[] tempArray, final String fieldname,
			final boolean store) {

		// A null array adds nothing. The five address fields are analyzed so that parts of an
		// address can be searched. Every other name, such as the domain fields, is indexed as one
		// unanalyzed term without norms for exact matching, and store only chooses between
		// Store.YES and Store.NO.
		if (tempArray != null) {
			for (final String text : tempArray) {

				if (fieldname.equals("Sender")) {
					document.add(new Field(fieldname, text, store ? Store.YES
							: Store.NO, Index.ANALYZED));
				} else if (fieldname.equals("From")) {
					document.add(new Field(fieldname, text, store ? Store.YES
							: Store.NO, Index.ANALYZED));
				} else if (fieldname.equals("Recipient")) {
					document.add(new Field(fieldname, text, store ? Store.YES
							: Store.NO, Index.ANALYZED));
				} else if (fieldname.equals("To")) {
					document.add(new Field(fieldname, text, store ? Store.YES
							: Store.NO, Index.ANALYZED));
				} else if (fieldname.equals("Cc")) {
					document.add(new Field(fieldname, text, store ? Store.YES
							: Store.NO, Index.ANALYZED));
				} else {
					document.add(new Field(fieldname, text, store ? Store.YES
							: Store.NO, Index.NOT_ANALYZED_NO_NORMS));
				}

			}
		}
	}

	/**
	 * Counts leaf parts whose disposition is inline or attachment, ignoring case, and a
	 * non-multipart mail gives 0. For example, a text body without a disposition plus two attached
	 * files gives 2. An IOException or MessagingException is logged at debug level, and whatever
	 * was counted before it is returned.
	 */
	private static int getAttachmentCount(final MimeMessage mimeMessage) {
		int count = 0;
		try {

			Object object = mimeMessage.getContent();
			if (object instanceof Multipart) {
				Multipart parts = (Multipart) object;

				ArrayList<BodyPart> bodyParts = new ArrayList<BodyPart>();
				getBodyPartList(parts, bodyParts);

				for (int i = 0; i < bodyParts.size(); i++) {
					if ("inline".equalsIgnoreCase(bodyParts.get(i)
							.getDisposition())) {
						count++;
					} else if ("attachment".equalsIgnoreCase(bodyParts.get(i)
							.getDisposition())) {
						count++;
					}

				}
			}
		} catch (IOException | MessagingException e) {
			LOGGER.debug(e.toString());
		}
		return count;
	}

	public static void getBodyPartList(Multipart mp,
			ArrayList<BodyPart> bodyParts) throws MessagingException,
			IOException {

		ArrayList<Multipart> multiParts = new ArrayList<Multipart>();

		// Walks the parts depth-first: a part whose content is exactly MimeMultipart is descended
		// into and every other part is appended in order, so bodyParts ends up holding only leaf
		// parts.
		for (int i = 0; i < mp.getCount(); i++) {
			BodyPart bp = mp.getBodyPart(i);
			boolean isMultiPart = false;
			try {
				// The class is compared exactly, so a subclass of MimeMultipart is treated as a
				// leaf.
				if (bp.getContent().getClass().equals(MimeMultipart.class)) {
					isMultiPart = true;
				}
			} catch (UnsupportedEncodingException ex) {
				// When the content cannot be decoded because of an unknown charset, the part is
				// kept as a leaf and its Content-Type header is rewritten with the value
				// getContentType returns, or with application/octet-stream if that fails.
				isMultiPart = false;
				try {
					bp.setHeader("Content-Type", bp.getContentType());
				} catch (MessagingException mex) {
					LOGGER.error("Cannot fetch Content-Type: ", mex);
					bp.setHeader("Content-Type","application/octet-stream");
				}
				LOGGER.info("Detected unsupported charset in Content-Type-Header. Force Content-Type to: " + bp.getContentType());
			}

			if (isMultiPart) {
				// getContent is called a second time to get the nested multipart, which is then
				// flattened into the same list.
				MimeMultipart mimeMultiPart = (MimeMultipart) bp.getContent();

				getBodyPartList(mimeMultiPart, bodyParts);

			} else {
				bodyParts.add(bp);
			}

		}// for

	}

}
