/*
 * Tika RFC 822 mail parser that reads a message stream with raised MIME limits, optionally sets up
 * Tesseract OCR and inline PDF image extraction from the Benno OCR settings, and feeds MIME events
 * to a MailContentHandler bound to the Lucene document given at construction. parse builds the
 * MimeConfig, prepares the ParseContext, then streams the message; James and I/O errors are
 * unwrapped or rewrapped as TikaException or SAXException.
 */
package de.brametor.mailarchive.index;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.config.OcrConfig;

import java.io.IOException;
import java.io.InputStream;

import org.apache.james.mime4j.MimeException;
import org.apache.james.mime4j.parser.MimeStreamParser;
import org.apache.james.mime4j.stream.MimeConfig;
import org.apache.lucene.document.Document;
import org.apache.tika.exception.TikaException;
import org.apache.tika.io.TaggedInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.mail.RFC822Parser;
import org.apache.tika.parser.ocr.TesseractOCRConfig;
import org.apache.tika.parser.pdf.PDFParserConfig;
import org.apache.tika.sax.XHTMLContentHandler;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class GracefulRFC882Parser extends RFC822Parser {

	private static final long serialVersionUID = 8701157565517381006L;

	private final Benno benno;
	private Document document;

	public GracefulRFC882Parser(Benno benno, Document document) {
		this.document = document;
		this.benno = benno;
	}

	@Override
	public void parse(
			InputStream stream, ContentHandler handler,
			Metadata metadata, ParseContext context)
			throws IOException, SAXException, TikaException {

		// Large caps on line length, header count and header length let very big messages through
		// instead of failing on mime4j's default limits.
		MimeConfig config = new MimeConfig.Builder().
			setMaxLineLen(1000000).
			setMaxHeaderCount(30000).
			setMaxHeaderLen(1000000).build();
		// A MimeConfig already placed in the context takes precedence over these limits.
		config = context.get(MimeConfig.class, config);
		MimeStreamParser parser = new MimeStreamParser(config);
		XHTMLContentHandler xhtml = new XHTMLContentHandler(handler, metadata);
		if (benno != null) {
			OcrConfig ocrConfig = benno.getConfig().getOcrConfig();
			if (ocrConfig != null) {
				TesseractOCRConfig tesseractOCRConfig = new TesseractOCRConfig();
				tesseractOCRConfig.setLanguage(ocrConfig.language);
				tesseractOCRConfig.setTessdataPath(ocrConfig.tesseractPath);
				// maxFileSizeToOcr is parsed with no null or empty check, so it must hold a
				// decimal integer whenever an ocr element exists; minFileSizeToOcr is optional.
				tesseractOCRConfig.setMaxFileSizeToOcr(Integer.parseInt(ocrConfig.maxFileSizeToOcr));
				if (ocrConfig.minFileSizeToOcr != null && !ocrConfig.minFileSizeToOcr.isEmpty()) {
					tesseractOCRConfig.setMinFileSizeToOcr(Integer.parseInt(ocrConfig.minFileSizeToOcr));
				}
				context.set(TesseractOCRConfig.class, tesseractOCRConfig);
				PDFParserConfig pdfConfig = new PDFParserConfig();
				pdfConfig.setExtractInlineImages(true);
				context.set(PDFParserConfig.class, pdfConfig);
			}
		}
		MailContentHandler mch = new MailContentHandler(xhtml, metadata, context, config.isStrictParsing(), document);
		parser.setContentHandler(mch);
		parser.setContentDecoding(true);
		// Tagging exceptions from the underlying stream lets real read failures be told apart from
		// parser failures below.
		TaggedInputStream tagged = TaggedInputStream.get(stream);

		try {
			parser.parse(tagged);
		} catch (IOException e) {
			// Rethrows the original IOException when it came from the input stream; any other I/O
			// failure is reported as a TikaException.
			tagged.throwIfCauseOf(e);
			throw new TikaException("Failed to parse an email message", e);
		} catch (MimeException e) {
			// Unwrap the exception in case it was not thrown by James
			Throwable cause = e.getCause();
			if (cause instanceof TikaException) {
				throw (TikaException) cause;
			} else if (cause instanceof SAXException) {
				throw (SAXException) cause;
			} else {
				throw new TikaException("Failed to parse an email message", e);
			}
		}
	}
}
