package de.brametor.mailarchive.index;

import java.io.IOException;
import java.io.InputStream;

import org.apache.james.mime4j.MimeException;
import org.apache.james.mime4j.codec.DecodeMonitor;
import org.apache.james.mime4j.dom.field.ContentDispositionField;
import org.apache.james.mime4j.dom.field.ParsedField;
import org.apache.james.mime4j.field.LenientFieldParser;
import org.apache.james.mime4j.parser.ContentHandler;
import org.apache.james.mime4j.stream.BodyDescriptor;
import org.apache.james.mime4j.stream.Field;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.BodyContentHandler;
import org.apache.tika.sax.EmbeddedContentHandler;
import org.apache.tika.sax.XHTMLContentHandler;
import org.xml.sax.SAXException;

/**
 * Receives the parts of a mail from mime4j and writes their text, and the text of the attachments
 * with their file names, to the XHTML handler, whose output becomes the document's "Text" field.
 * The Lucene document is being indexed while this runs (the text is read through a Reader), so
 * nothing is added to it here; its other fields come from LuceneUtils.
 */
class MailContentHandler implements ContentHandler {

    private static final Logger LOGGER = LogManager.getLogger(MailContentHandler.class);

    private static final Parser DEFAULT_PARSER = new AutoDetectParser();

    private final XHTMLContentHandler xhtml;
    private final Metadata metadata;
    private final ParseContext context;
    private final boolean strictParsing;
    private final Parser parser;
    private int messageDepth = 0;
    private String filename;

    MailContentHandler(XHTMLContentHandler xhtml, Metadata metadata, ParseContext context,
            boolean strictParsing, Document document) {
        this.xhtml = xhtml;
        this.metadata = metadata;
        this.context = context;
        this.strictParsing = strictParsing;
        this.parser = context.get(Parser.class, DEFAULT_PARSER);
    }

    @Override
    public void startMessage() throws MimeException {
        if (messageDepth++ == 0) {
            try {
                xhtml.startDocument();
            } catch (SAXException e) {
                throw new MimeException(e);
            }
        }
    }

    @Override
    public void endMessage() throws MimeException {
        if (--messageDepth == 0) {
            try {
                xhtml.endDocument();
            } catch (SAXException e) {
                throw new MimeException(e);
            }
        }
    }

    @Override
    public void startBodyPart() {
        filename = null;
    }

    @Override
    public void endBodyPart() {
    }

    @Override
    public void startHeader() {
        filename = null;
    }

    /**
     * Keeps the subject of the mail itself in the metadata and the file name of each part.
     */
    @Override
    public void field(Field field) throws MimeException {
        ParsedField parsed = LenientFieldParser.getParser().parse(field, DecodeMonitor.SILENT);
        if (parsed instanceof ContentDispositionField) {
            filename = ((ContentDispositionField) parsed).getFilename();
        } else if (messageDepth == 1 && "Subject".equalsIgnoreCase(field.getName())) {
            metadata.set(TikaCoreProperties.TITLE, parsed.getBody());
        }
    }

    @Override
    public void endHeader() {
    }

    @Override
    public void preamble(InputStream is) {
    }

    @Override
    public void epilogue(InputStream is) {
    }

    @Override
    public void startMultipart(BodyDescriptor bd) {
    }

    @Override
    public void endMultipart() {
    }

    /**
     * Parses one part with its content type. A part that cannot be parsed is skipped, unless
     * parsing is strict.
     */
    @Override
    public void body(BodyDescriptor bd, InputStream is) throws MimeException, IOException {
        Metadata partMetadata = new Metadata();
        String contentType = bd.getMimeType();
        if (bd.getCharset() != null) {
            contentType += "; charset=" + bd.getCharset();
        }
        partMetadata.set(Metadata.CONTENT_TYPE, contentType);
        try {
            if (filename != null) {
                partMetadata.set(Metadata.RESOURCE_NAME_KEY, filename);
                xhtml.element("p", filename);
            }
            parser.parse(is, new EmbeddedContentHandler(new BodyContentHandler(xhtml)), partMetadata, context);
        } catch (Exception e) {
            if (strictParsing) {
                throw new MimeException(e);
            }
            LOGGER.warn("Part " + contentType + " of the mail could not be parsed: " + e.getMessage());
        }
    }

    @Override
    public void raw(InputStream is) {
    }
}
