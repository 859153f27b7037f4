/*
 * Turns an archived mail, reached through its DocumentId, into a Lucene Document and wraps it in
 * an ObservedDocument for indexing. createLuceneDocument adds fixed metadata fields first, then
 * address and domain fields through addStrings, then the remaining header lines through
 * addHeaders, and finally the mail body through addTikaField as a reader-backed field. Both static
 * date formats are shared by every call.
 */
package de.brametor.mailarchive.archive.index;

import de.brametor.mailarchive.maildocument.DocumentId;
import de.brametor.mailarchive.maildocument.Header;
import de.brametor.mailarchive.maildocument.MailMetaData;
import de.brametor.mailarchive.utils.Clock;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.james.mime4j.io.EOLConvertingInputStream;
import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.NumericField;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.ParsingReader;

public class LuceneUtils {
    private static final Logger LOGGER = Logger.getLogger(LuceneUtils.class);
 
    /**
     * Header names found anywhere in this colon-joined string are kept out of the generic HEADER-
     * fields; From, To, Cc and the subject get their own fields instead.
     */
    private static final String UNINDEXEDHEADERS = "FROM:TO:CC:BCC:SUBJECT:DATE:" +
                                                   "CONTENT-TYPE:CONTENT-TRANSFER-ENCODING:"+
                                                   "MIME-VERSION";
    
    /**
     * Produces twelve digits at minute precision in UTC (set in the static block). The same string
     * feeds both the numeric Date field and SortableDate, so string order and numeric order agree.
     * tsFormat has no zone set, so it uses the JVM default zone.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm", Locale.ROOT);
    private static final DateFormat tsFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.ROOT);
    
    static {
        //the mail date is formatted in UTC
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
        
    /**
     * The Date field needs a non-null mail date, because the date is formatted and then parsed
     * into a long.
     */
    public static ObservedDocument createLuceneDocument(DocumentId mailId) {
        Document document = new Document();
        
        
        //The Basics
        document.add(new Field("id", mailId.getFullDocumentId(), Field.Store.YES, Field.Index.NOT_ANALYZED));
        final MailMetaData metaData = mailId.getDocument().getMetaData();

        
        //Metadata
        //Index Date
        document.add(new Field("IndexTS", tsFormat.format(Clock.getProvider().newDate()).toString(), Field.Store.YES, Field.Index.NOT_ANALYZED ));
        //Mail send date
        document.add(new NumericField("Date", Field.Store.YES, true).setLongValue(Long.parseLong(dateFormat.format(metaData.getDate()))));
        //same value, but not numeric, to support sorting
        document.add(new Field("SortableDate", dateFormat.format(metaData.getDate()).toString(), Field.Store.YES, Field.Index.NOT_ANALYZED ));
        //Size
        document.add(new NumericField("Size", Field.Store.YES, false).setIntValue(metaData.getSize()));
        
        // the envelope sender has precedence to the header sender
        String[] tempArray = metaData.getSenders();
        // Envelope senders win, and the header From values are used only when the envelope list is
        // null or empty; the three blocks below follow the same fallback rule.
        if (tempArray == null || tempArray.length == 0) {
            tempArray = metaData.getFroms();
        }
        addStrings(document, tempArray, "Sender", true);

        // add domain for the envelope sender, falling back to the header sender domains
        tempArray = metaData.getSenderDomains();
        if (tempArray == null || tempArray.length == 0) {
            tempArray = metaData.getFromDomains();
        }
        addStrings(document, tempArray, "SenderDomain", true);
        
        // the envelope receiver has precedence to the header receiver
        tempArray = metaData.getRecipients();
        if (tempArray == null || tempArray.length == 0) {
            tempArray = metaData.getTos();
        }
        addStrings(document, tempArray, "Recipient", true);

        // add header domain only if nothing was already added
        tempArray = metaData.getRecipientDomains();
        if (tempArray == null || tempArray.length == 0) {
            tempArray = metaData.getToDomains();
        }

        // The flag is stored as the exact term "1" or "0", not analyzed, so a term query matches
        // it directly.
        if(!metaData.isAttached()) {
        	document.add(new Field("hasAttachment", "0", Field.Store.YES, Field.Index.NOT_ANALYZED));
        } else {
        	document.add(new Field("hasAttachment", "1", Field.Store.YES, Field.Index.NOT_ANALYZED));
        }
            
        // tempArray still holds the recipient or To domains chosen above; they are indexed but not
        // stored.
        addStrings(document, tempArray, "RecipientDomain", false);
        
        //Add all single header lines
        addStrings(document, metaData.getFroms(), "From", true);
        addStrings(document, metaData.getFromDomains(), "FromDomain", false);
        
        addStrings(document, metaData.getTos(), "To", true);
        addStrings(document, metaData.getToDomains(), "ToDomain", false);

        addStrings(document, metaData.getCcs(), "Cc", true);
        addStrings(document, metaData.getCcDomains(), "CcDomain", false);
        
        //Header
        //Walk over all header fields and index the rest as fulltext
        addHeaders(document, metaData.getHeaders());
        
        //Content
        addTikaField(document, "Text", mailId.getDocument().getMailStream());
        
        // Because the Text field wraps a reader, the body is parsed when Lucene consumes the
        // document, not here.
        return new ObservedDocument(document);        
    }
        
    /**
     * On IOException only a warning is logged, and the document is still returned, just without a
     * Text field.
     */
    private static void addTikaField(Document document, String fieldname, InputStream inStream) {
        try{
            // Normalises line endings before the parser reads the stream.
            InputStream eolConverted = new EOLConvertingInputStream(inStream);
            // The reader-backed field is neither stored nor given term vectors; ParsingReader
            // yields the parser's text output as Lucene reads it.
            document.add(new Field(fieldname, new ParsingReader(new GracefulRFC882Parser(document), eolConverted, new Metadata(), new ParseContext()), Field.TermVector.NO));    
        } catch (IOException ex) {
            LOGGER.warn(ex);
        }
    }
    
    private static void addHeaders(Document document, Header[] headers) {
        if(headers!=null) {
            for(Header header : headers) {
                // Upper-casing makes the match against UNINDEXEDHEADERS case-insensitive; for
                // example, "X-Mailer" is not listed, so it becomes field HEADER-X-MAILER, analyzed
                // and not stored.
                String name = header.getName().toUpperCase();
                if(UNINDEXEDHEADERS.indexOf(name)==-1) {
                    document.add(new Field("HEADER-"+name, header.getBody(), Field.Store.NO, Field.Index.ANALYZED));
                } else {
                    // some header fields should be indexed
                    if (name.equals("SUBJECT")) {
                        // The subject gets an analyzed field for full-text search plus an
                        // untokenised copy of the whole value for sorting.
                        document.add(new Field("Subject", header.getBody(), Field.Store.YES, Field.Index.ANALYZED));
                        document.add(new Field("SortableSubject", header.getBody(), Field.Store.YES, Field.Index.NOT_ANALYZED));
                    }
                }
            }
            
        }
    }
    
    /**
     * Adds one field per array element, all under the same name; a null array adds nothing.
     */
    private static void addStrings(Document document, String[] tempArray, String fieldname, boolean store) {
        if (tempArray!=null) {
            for (String text : tempArray) {
                // Address fields go through the analyzer and are split into terms, while every
                // other name passed here, the domain fields, stays a single exact term.
                if (fieldname.equals("Sender") || fieldname.equals("From") ||
                   fieldname.equals("Recipient") || fieldname.equals("To") ||
                   fieldname.equals("Cc")) {
                    document.add(new Field(fieldname, text, store ? Field.Store.YES : Field.Store.NO, Field.Index.ANALYZED));
                } else {
                  // not analyzed and without norms to reduce the index size
                    document.add(new Field(fieldname, text, store ? Field.Store.YES : Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS));
                }
            }
        }
    }    
}
