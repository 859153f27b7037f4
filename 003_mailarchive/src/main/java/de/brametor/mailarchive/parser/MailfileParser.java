/*
 * Parses a mail stream into a MailDocument, keeping some headers out of the stored bytes.
 * parseStream scans the header byte by byte into logical lines (folded lines included) and hands
 * each one to processHeaderLine. It then writes the blank line and the rest of the stream
 * unparsed. processHeaderLine writes each header not named in secretHeaders to the output buffer
 * and a SHA-256 digest, and feeds sender, recipient, from, to, cc, date, custom-hash and
 * Content-Type values into TempMailMetaData. The field multipartAlternative, reset for each parse,
 * carries a Content-Type result to a final scan of the whole output that decides the attachment
 * flag.
 */
package de.brametor.mailarchive.parser;

import de.brametor.mailarchive.config.IFileParserConfig;
import de.brametor.mailarchive.maildocument.Header;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.maildocument.TempMailMetaData;
import de.brametor.mailarchive.utils.ConversionUtil;
import de.brametor.mailarchive.utils.CustomHash;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.mail.internet.AddressException;
import javax.mail.internet.MailDateFormat;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * A simple another E-mail parser for multipart E-mails.
 */
public class MailfileParser extends AbstractStreamFileParser {

    private static final Logger LOGGER = Logger.getLogger(MailfileParser.class);

    /**
     * Headers named here stay out of the output and the digest. A header that feeds no other field
     * is kept via addSecretHeader instead.
     */
    private final String[] secretHeaders;
    /**
     * A match makes the header body a custom-hash parameter and switches the stored hash to the
     * custom hash built at the end of parseStream.
     */
    private final String[] customHashHeaders;
    private final String[] senderHeaders;
    private final String[] recipientHeaders;    
    private final String[] fromHeaders;
    private final String[] toHeaders;
    private final String[] ccHeaders;
    /**
     * Set by any Content-Type header without 'mixed'. It makes the final body scan decide the
     * attachment flag.
     */
    private boolean multipartAlternative = false;
    private boolean isSmimeMail = false;
    
    /**
     * The default secret headers are exactly the union of the sender and recipient headers, so
     * these values are recorded as metadata but removed from the stored mail. No custom-hash
     * headers are set.
     */
    public MailfileParser() {
        this(new String[]{"X-REAL-MAILFROM", "RECIPIENT-FROM"}, new String[]{"X-REAL-RCPTTO", "RECIPIENT-TO", "BCC"},
             new String[]{"X-REAL-MAILFROM", "RECIPIENT-FROM", "X-REAL-RCPTTO", "RECIPIENT-TO", "BCC"}, new String[]{});
    }

    /**
     * From, To and Cc detection defaults to the plain FROM, TO and CC headers.
     */
    public MailfileParser(String[] senderHeaders, String[] recipientHeaders, String[] secretHeaders, String[] customHashHeaders) {
        this(senderHeaders, recipientHeaders, secretHeaders, new String[]{"FROM"}, new String[]{"TO"}, new String[]{"CC"}, customHashHeaders);
    }
    
    public MailfileParser(String[] senderHeaders, String[] recipientHeaders, String[] secretHeaders, String[] fromHeaders, String[] toHeaders, String[] ccHeaders, String[] customHashHeaders) {
        this.secretHeaders = secretHeaders;
        this.senderHeaders = senderHeaders;
        this.recipientHeaders = recipientHeaders;
        this.fromHeaders = fromHeaders;
        this.customHashHeaders = customHashHeaders;
        this.toHeaders = toHeaders;
        this.ccHeaders = ccHeaders;       
    }

    /**
     * The config lists map in order to sender, recipient, secret and custom-hash headers, while
     * from, to and cc keep their defaults.
     */
    public MailfileParser(IFileParserConfig config) {
        this(config.getSenders().toArray(new String[config.getSenders().size()]),
                config.getRecipients().toArray(new String[config.getRecipients().size()]),
                config.getSecrets().toArray(new String[config.getSecrets().size()]),
                config.getCustomHashParameters().toArray(new String[config.getCustomHashParameters().size()]));
    }
    
    /**
     * This is a case-insensitive linear search that stops at the first hit. A null or empty array
     * matches nothing.
     */
    private boolean isIn(String single, String[] array) {
        boolean in = false;
        if (array != null) {
            for (int i = 0; !in && i < array.length; in = array[i].equalsIgnoreCase(single), i++);
        }
        return in;
    }
    
    /**
     * All writes to the output buffer go through these helpers, so the digest always covers
     * exactly the bytes of the returned document.
     */
    private void writeMail(OutputStream mail, MessageDigest md, byte singleByte) throws IOException {
        md.update(singleByte);
        mail.write(singleByte);
    }

    private void writeMail(OutputStream mail, MessageDigest md, byte[] bytes) throws IOException {
        md.update(bytes);
        mail.write(bytes);
    }
    
    /**
     * Takes the pending line out of tempLine and resets tempLine; an empty line is ignored. A line
     * is written at most once: before the checks if it is not secret, or in the catch if the
     * Header constructor failed.
     */
    private void processHeaderLine(TempMailMetaData tempMeta, ByteArrayOutputStream tempOutBytes, MessageDigest md, ByteArrayOutputStream tempLine) throws ParserException, UnsupportedEncodingException, IOException {
        byte[] tempInBytes = tempLine.toByteArray();
        tempLine.reset();
        
        if (tempInBytes.length>0){
            boolean headerParsed = false;
            
            try {
                Header tempHeader = new Header(tempInBytes);
                headerParsed = true;
                
                tempMeta.addHeader(tempHeader);
                
                boolean headerAdded = false;
                String contentType = "mixed";

                // headerAdded records whether the line went anywhere, either to the output or into
                // a metadata field.
                if(!isIn(tempHeader.getName(), secretHeaders)) {
                    headerAdded = true;
                    writeMail(tempOutBytes, md, tempInBytes);
                }
                if(isIn(tempHeader.getName(), senderHeaders)) {
                    try {
                        tempMeta.addSender(tempHeader.getBody());
                        headerAdded = true;
                    } catch (AddressException ex) {
                        LOGGER.error(ex);
                    }
                }
                if(isIn(tempHeader.getName(), recipientHeaders)) {
                    try {
                        tempMeta.addRecipient(tempHeader.getBody());
                        headerAdded = true;
                    } catch (AddressException ex) {
                        LOGGER.error(ex);
                    }
                }
                if(isIn(tempHeader.getName(), fromHeaders)) {
                    try {
                        tempMeta.addFrom(tempHeader.getBody());
                        headerAdded = true;
                    } catch (AddressException ex) {
                        LOGGER.error(ex);
                    }
                }
                if(isIn(tempHeader.getName(), toHeaders)) {
                    try {
                        tempMeta.addTo(tempHeader.getBody());
                        headerAdded = true;
                    } catch (AddressException ex) {
                        LOGGER.error(ex);
                    }
                }
                if(isIn(tempHeader.getName(), ccHeaders)) {
                    try {
                        tempMeta.addCc(tempHeader.getBody());
                        headerAdded = true;
                    } catch (AddressException ex) {
                        LOGGER.error(ex);
                    }
                }                
                // headerAdded is set before parsing, so an unreadable date is not diverted to
                // addSecretHeader. Its ParseException skips the remaining checks and marks the
                // mail defective.
                if(tempHeader.getName().equalsIgnoreCase("Date")) {
                    headerAdded = true;
                    tempMeta.setDate(new MailDateFormat().parse(tempHeader.getBody()));
                    tempMeta.setTimezone(tempHeader.getBody());
                }

                // Errors here are logged without marking the mail defective.
                if(isIn(tempHeader.getName(), customHashHeaders)) {
                    try {
                        tempMeta.addCustomHashParameter(tempHeader.getBody());
                        tempMeta.setCustomHashActive(true);
                        headerAdded = true;
                    } catch (Exception ex) {
                        LOGGER.error(ex);
                    }
                }

                
                // Any Content-Type without 'mixed' sets multipartAlternative, 'text/plain' as well
                // as 'multipart/alternative'. Once set, the flag lets the final scan override a
                // true set by a later mixed header.
                if(tempHeader.getName().equalsIgnoreCase("Content-Type")) {
                    headerAdded = true;
                    String body = tempHeader.getBody().toLowerCase();
                    
                    if (!body.contains(contentType)) {
                    //Prüfung auf multipart/alternative
                        multipartAlternative = true;
                    } else {
                        tempMeta.setAttached(body.contains(contentType));
                    }
                }                                
                
                
                // Reached only for a secret header that fed no field, for example BCC under the
                // defaults when addRecipient threw an AddressException.
                if (!headerAdded) {
                    tempMeta.addSecretHeader(tempHeader);
                }
            } catch (Exception ex) {
                // Only a failure in the Header constructor writes the raw line here, so unparsable
                // lines stay in the output. A later failure keeps the earlier write decision.
                if (!headerParsed) {
                    writeMail(tempOutBytes, md, tempInBytes);
                }
                LOGGER.trace("Error while parsing the mailfile: " + ex.toString());
                tempMeta.setDefective(true);
            }
        }       
    }
    
    @Override
    public MailDocument parseSmimeStream(InputStream stream, int length) throws ParserException {
        isSmimeMail = true;
        try {
            // isSmimeMail is set only for this call and is cleared in finally, even when parsing
            // throws.
            return parseStream(stream,length);
        } finally {
            isSmimeMail = false;
        }
    }    
    
    /**
     * Returns null when SHA-256 is unavailable or reading fails, and logs the error. The length
     * argument only sizes the output buffer, and a negative value makes the ByteArrayOutputStream
     * constructor throw IllegalArgumentException.
     */
    @Override
    public MailDocument parseStream(InputStream stream, int length) throws ParserException {
        
        MailDocument document = null;
        // Reset so that an earlier parse on this instance cannot affect the attachment decision.
        multipartAlternative = false;
        
        if (stream != null) {
                                    
            try {
                
                // Only a FileInputStream is wrapped; other streams are read byte by byte as given.
                if(stream instanceof FileInputStream) {
                    stream = new BufferedInputStream(stream);     
                }
                
                TempMailMetaData tempMeta = new TempMailMetaData();

                ByteArrayOutputStream tempBytes = new ByteArrayOutputStream(length);

                MessageDigest md = MessageDigest.getInstance("SHA-256");       

                try {
                    
                    boolean inHeader = true;
                    // receivedNewline means a line just ended, so the current byte chooses between
                    // a continuation, the end of the header or a new line. tempByte always holds
                    // the next unconsumed byte.
                    boolean receivedNewline = false;
                    boolean processLine = false;    
                    ByteArrayOutputStream tempLine = new ByteArrayOutputStream(1024);
                    int tempByte = 0;
                    tempByte = stream.read();
                    
                    while (inHeader) {
                         if (tempByte == -1) {
                            processHeaderLine(tempMeta, tempBytes, md, tempLine);
                            inHeader = false;
                        } else if (receivedNewline) {
                          receivedNewline = false;
                          switch (tempByte) {

                              // folding whitespace, last line found was not a new line
                              case ' ':
                              case '\t':
                                  tempLine.write(tempByte);
                                  tempByte = stream.read();
                                  break;
                              // A blank line, led by LF or CR, ends the header. The pending header
                              // line is processed first, then the blank line's bytes are written
                              // straight to the output without parsing.
                              case '\n':
                                  inHeader = false;
                                  processHeaderLine(tempMeta, tempBytes, md, tempLine);
                                  tempLine.write(tempByte);
                                  tempByte = stream.read();
                                  if (tempByte == '\r') {
                                      tempLine.write(tempByte);
                                      tempByte = stream.read();
                                  }
                                  writeMail(tempBytes, md, tempLine.toByteArray());
                                  break;
                              case '\r':
                                  inHeader = false;
                                  processHeaderLine(tempMeta, tempBytes, md, tempLine);
                                  tempLine.write(tempByte);
                                  tempByte = stream.read();
                                  if (tempByte == '\n') {
                                      tempLine.write(tempByte);
                                      tempByte = stream.read();
                                  }
                                  writeMail(tempBytes, md, tempLine.toByteArray());
                                  break;
                              default:
                                  // Any other byte starts a new line, so the finished line is
                                  // processed before this byte is stored.
                                  processHeaderLine(tempMeta, tempBytes, md, tempLine);
                                  tempLine.write(tempByte);
                                  tempByte = stream.read();
                                  break;
                          }
                        } else {
                          switch (tempByte) {

                              case '\n':
                                  receivedNewline = true;
                                  tempLine.write(tempByte);
                                  tempByte = stream.read();
                                  if (tempByte == '\r') {
                                      tempLine.write(tempByte);
                                      tempByte = stream.read();
                                  }
                                  break;
                              case '\r':
                                  receivedNewline = true;
                                  tempLine.write(tempByte);
                                  tempByte = stream.read();
                                  if (tempByte == '\n') {
                                      tempLine.write(tempByte);
                                      tempByte = stream.read();
                                  }
                                  break;
                              default:
                                  tempLine.write(tempByte);
                                  tempByte = stream.read();
                                  break;
                          }
                        }
                      }
                    
                    // The first byte after the header was read but not stored, and it must precede
                    // the rest of the stream in the output and the digest.
                    if (tempByte != -1) {
                        writeMail(tempBytes, md, (byte) tempByte);
                        byte[] mailBodyBytes = IOUtils.toByteArray(stream);
                        writeMail(tempBytes, md, mailBodyBytes);
                    }
                    
                    String actHash = ConversionUtil.fromBytesToHex(md.digest());
                    
                    // The scan covers headers and body and needs the exact literals, with one
                    // space after the colon. For example, 'Content-Disposition: attachment;
                    // filename=a.pdf' marks the mail attached, but
                    // 'Content-Disposition:attachment' does not.
                    if (multipartAlternative) {
                    //Anhang nur bei application, text/calendar oder attachment/inline
                        String fullMailBody = tempBytes.toString().toLowerCase();
                        
                        if (!fullMailBody.toLowerCase().contains("content-type: application") && !fullMailBody.toLowerCase().contains("content-type: text/calendar;") && !fullMailBody.toLowerCase().contains("content-disposition: attachment;") && !fullMailBody.toLowerCase().contains("content-disposition: inline;")) {
                            tempMeta.setAttached(false);
                        } else {
                            tempMeta.setAttached(true);
                        }
                    }
                    
                    if (tempMeta.isCustomHashActive()) {
                        // The plain digest is kept as StandardChecksum, which BennoMailfileParser
                        // compares against when CustomHash is set.
                        tempMeta.setHash(CustomHash.createCustomHash(tempMeta.getMailMetaData().getCustomHashParameterList(), actHash));
                        tempMeta.setStandardChecksum(actHash);
                    } else {
                        tempMeta.setHash(actHash);
                    }

                    // Secret header lines are not counted in the size, because they were never
                    // written.
                    tempMeta.setSize(tempBytes.size());

                    document = new MailDocument(tempBytes.toByteArray(), tempMeta.getMailMetaData());

                } catch (IOException ex) {
                    LOGGER.error(null,ex);
                }
                            
            } catch (NoSuchAlgorithmException ex) {
                    LOGGER.error(null,ex);
                    
            }
                
            try {
                // Closing a buffered wrapper also closes the caller's stream. A close failure is
                // only logged.
                stream.close();
            } catch (IOException ex) {
                LOGGER.info(ex);
            }
            
        }
        
        return document;
    }
}
