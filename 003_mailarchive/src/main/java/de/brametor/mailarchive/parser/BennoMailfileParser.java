/*
 * Reads a stored mail file that begins with a preamble of archive metadata lines, followed by the
 * mail, and turns it into a MailDocument. parseStream scans the header byte by byte, groups the
 * bytes into logical lines (folded lines included) and passes each line to processHeaderLine,
 * whose returned flag tells the loop whether it is still in the preamble. Preamble lines only fill
 * TempMailMetaData. Later lines are copied to the output buffer and a SHA-256 digest, and some of
 * them also fill from, to, cc, date and attachment fields. Once the header ends, the rest of the
 * stream is appended unparsed, and the digest is compared with the hash recorded in the preamble.
 */
package de.brametor.mailarchive.parser;

import de.brametor.mailarchive.config.IFileParserConfig;
import de.brametor.mailarchive.maildocument.Header;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.maildocument.TempMailMetaData;
import de.brametor.mailarchive.utils.ConversionUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.mail.internet.AddressException;
import javax.mail.internet.MailDateFormat;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class BennoMailfileParser extends AbstractStreamFileParser {

    private static final Logger LOGGER = Logger.getLogger(BennoMailfileParser.class);

    /**
     * Header names are matched case-insensitively by isIn against each content line, and a match
     * passes the body to addFrom, addTo or addCc. A null array matches nothing.
     */
    private final String[] fromHeaders;
    private final String[] toHeaders;
    private final String[] ccHeaders;
    
    /**
     * True only while parseSmimeStream runs, where it suppresses the hash-mismatch log. The
     * finally block there resets it, so a failed S/MIME parse does not leave later plain parses
     * unchecked.
     */
    private boolean isSmimeMail = false;
    
    public BennoMailfileParser() {
        this(new String[]{"FROM"}, new String[]{"TO"},
             new String[]{"CC"});
    }

    public BennoMailfileParser(String[] fromHeaders, String[] toHeaders, String[] ccHeaders) {
        this.fromHeaders = fromHeaders;
        this.toHeaders = toHeaders;
        this.ccHeaders = ccHeaders;
    }

    /**
     * The config's sender list becomes fromHeaders, its recipient list becomes toHeaders and its
     * secret list becomes ccHeaders, in the argument order of the three-array constructor.
     */
    public BennoMailfileParser(IFileParserConfig config) {
        this(config.getSenders().toArray(new String[config.getSenders().size()]),
                config.getRecipients().toArray(new String[config.getRecipients().size()]),
                config.getSecrets().toArray(new String[config.getSecrets().size()]));
    }
    
    /**
     * This is a linear, case-insensitive search that stops at the first match. The comparison runs
     * in the loop's update clause, so the loop body is empty. A null or zero-length array gives
     * false.
     */
    private boolean isIn(String single, String[] array) {
        boolean in = false;
        if (array != null) {
            for (int i = 0; !in && i < array.length; in = array[i].equalsIgnoreCase(single), i++);
        }
        return in;
    }
    
    /**
     * Every byte that reaches the output buffer goes through one of these two helpers, so the
     * digest covers exactly the untrimmed output bytes.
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
     * Takes the pending line out of tempLine, resets tempLine, and returns the new preamble state,
     * which the caller must store back. An empty line changes nothing. Preamble lines are decoded
     * as UTF-8 and never written. The line named '===== Hash' records the expected hash and
     * switches to content mode, so every later line is written before it is parsed.
     */
    private boolean processHeaderLine(boolean inPreamble, TempMailMetaData tempMeta, ByteArrayOutputStream tempOutBytes, MessageDigest md, ByteArrayOutputStream tempLine) throws ParserException, UnsupportedEncodingException, IOException {
        byte[] tempInBytes = tempLine.toByteArray();
        tempLine.reset();
        if (tempInBytes.length>0){
            if(inPreamble) {
                Header tempHeader = new Header(tempInBytes,"UTF-8"); 
                // Preamble names are compared case-sensitively, unlike content headers, and an
                // unknown name is ignored.
                if(tempHeader.getName().equals("Sender")) {
                    try {
                        tempMeta.addSender(tempHeader.getBody());
                    } catch (AddressException ex) {
                        LOGGER.error(ex);
                    }
                } else if(tempHeader.getName().equals("Recipient")) {
                    try {
                        tempMeta.addRecipient(tempHeader.getBody());
                    } catch (AddressException ex) {
                        LOGGER.error(ex);
                    }
                } else if(tempHeader.getName().equals("PreviousHash")) {
                    tempMeta.addPreviousHash(tempHeader.getBody());
                } else if(tempHeader.getName().equals("PreviousDate")) {
                    tempMeta.setPreviousDate(tempHeader.getBody());
                } else if(tempHeader.getName().equals("PreviousName")) {
                    tempMeta.setPreviousName(tempHeader.getBody());
                } else if(tempHeader.getName().equals("Defective")) {
                    // Defective, Attachments and CustomHash act as flags: only their presence
                    // counts, and their bodies are not read.
                    tempMeta.setDefective(true);
                }  else if(tempHeader.getName().equals("Attachments")) {
                    tempMeta.setAttached(true);
                } else if(tempHeader.getName().equals("Date")) {
                    tempMeta.setDate(tempHeader.getBody());
                } else if(tempHeader.getName().equals("Size")) {
                    tempMeta.setSize(tempHeader.getBody());
                } else if(tempHeader.getName().equals("CustomHash")) {
                    tempMeta.setCustomHashActive(true);
                } else if(tempHeader.getName().equals("CustomHashParameter")) {
                    tempMeta.addCustomHashParameter(tempHeader.getBody());
                } else if(tempHeader.getName().equals("StandardChecksum")) {
                    tempMeta.setStandardChecksum(tempHeader.getBody());
                } else if(tempHeader.getName().equals("===== Hash")) {
                    // The hash line itself is not written. From the next line on, lines go to the
                    // output and the digest.
                    inPreamble = false;
                    tempMeta.setBennoHash(tempHeader.getBody());
                }  else if(tempHeader.getName().equals("SCID")) {
                    tempMeta.setScid(tempHeader.getBody());
                }
            }else{
                //eigentlicher inhalt
                writeMail(tempOutBytes, md, tempInBytes);
                // The raw line was already written above, so a header that fails to parse still
                // stays in the output and the digest, and only marks the mail defective.
                try {
                    Header tempHeader = new Header(tempInBytes);

                    tempMeta.addHeader(tempHeader);             

                    if(isIn(tempHeader.getName(), fromHeaders)) {
                        try {
                            tempMeta.addFrom(tempHeader.getBody());
                        } catch (AddressException ex) {
                            LOGGER.error(ex);
                        }
                    }
                    if(isIn(tempHeader.getName(), toHeaders)) {
                        try {
                            tempMeta.addTo(tempHeader.getBody());
                        } catch (AddressException ex) {
                            LOGGER.error(ex);
                        }
                    }
                    if(isIn(tempHeader.getName(), ccHeaders)) {
                        try {
                            tempMeta.addCc(tempHeader.getBody());
                        } catch (AddressException ex) {
                            LOGGER.error(ex);
                        }
                    }          
                    if(tempHeader.getName().equalsIgnoreCase("Date")) {
                        // MailDateFormat.parse throws ParseException for an unreadable date. The
                        // catch below turns that into the defective flag.
                        tempMeta.setDate(new MailDateFormat().parse(tempHeader.getBody()));
                    }
                    // Each Content-Type header overwrites the attachment flag, even one set by an
                    // Attachments preamble line. For example, 'multipart/mixed; boundary=x' sets
                    // it true and 'text/plain' sets it false.
                    if(tempHeader.getName().equalsIgnoreCase("Content-Type")) {
                        String body = tempHeader.getBody().toLowerCase();    
                        tempMeta.setAttached(body.contains("mixed"));                    
                    }
                } catch (Exception ex) {
                    tempMeta.setDefective(true);
                    LOGGER.trace("Error while parsing the mailfile: " + ex.toString());
                }
            }
        }
        return inPreamble;
    }
        
    @Override
    public MailDocument parseSmimeStream(InputStream stream, int length) throws ParserException{
        isSmimeMail = true;
        try {
            // Parsing is the same as in parseStream; only the hash-mismatch logging differs.
            return parseStream(stream,length);
        } finally {
            isSmimeMail = false;
        }
    }
    
    /**
     * Returns null when SHA-256 is unavailable or reading fails; both cases are only logged. The
     * length argument is only the initial capacity of the output buffer, and a negative value
     * makes the ByteArrayOutputStream constructor throw IllegalArgumentException.
     */
    @Override
    public MailDocument parseStream(InputStream stream, int length) throws ParserException {      
 
        MailDocument document = null;
             
        stream = new BufferedInputStream(stream);     
        
        
        if (stream != null) {
            
            try {
            try {
            
            TempMailMetaData tempMeta = new TempMailMetaData();

            ByteArrayOutputStream tempBytes = new ByteArrayOutputStream(length);
            
            MessageDigest md = MessageDigest.getInstance("SHA-256");

            try {
                // receivedNewline means the previous bytes ended a line, so the current byte
                // decides between a continuation, a blank line and a new line. tempByte always
                // holds the next unconsumed byte.
                boolean inHeader = true;
                boolean inPreamble = true;
                boolean receivedNewline = false;
                boolean processLine = false;    
                ByteArrayOutputStream tempLine = new ByteArrayOutputStream(1024);
                int tempByte = 0;
                tempByte = stream.read();
                
                while (inHeader) {
                     // End of stream inside the header: the last pending line is flushed and
                     // nothing is left to copy.
                     if (tempByte == -1) {
                        inPreamble = processHeaderLine(inPreamble, tempMeta, tempBytes, md, tempLine);
                        inHeader = false;
                    } else if (receivedNewline) {
                      receivedNewline = false;
                      // Hash-Zeile sofort verarbeiten, wenn ein \r folgt
                      if(tempLine.toString().contains("===== Hash") && tempByte == 13){
                            inPreamble = processHeaderLine(inPreamble, tempMeta, tempBytes, md, tempLine);
                            tempLine.write(tempByte);
                            tempByte = stream.read();
                      }else{
                         switch (tempByte) {
                             // folding whitespace, last line found was not a new line
                              case ' ':
                              case '\t':
                                  tempLine.write(tempByte);
                                  tempByte = stream.read();
                                  break;
                              // An LF-led blank line ends the header. Its bytes, plus a following
                              // CR, join the pending line and are processed with it.
                              case '\n':
                                  inHeader = false;
                                  tempLine.write(tempByte);
                                  tempByte = stream.read();
                                  if (tempByte == '\r') {
                                      tempLine.write(tempByte);
                                      tempByte = stream.read();
                                  }
                                  inPreamble = processHeaderLine(inPreamble, tempMeta, tempBytes, md, tempLine);
                                  break;
                              // A CR-led break here does not end the header. It is appended to the
                              // pending line, so with CRLF endings a blank line merges into the
                              // previous line, and scanning continues line by line until an LF-led
                              // blank line or the end of the stream.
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
                                  // Any other byte starts a new line, so the finished line is
                                  // processed first.
                                  inPreamble = processHeaderLine(inPreamble, tempMeta, tempBytes, md, tempLine);
                                  tempLine.write(tempByte);
                                  tempByte = stream.read();
                                  break;
                          }
                      }
                    } else {
                      // Inside a line, a CR, LF, CRLF or LFCR counts as one break and stays in the
                      // line's bytes.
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

                // The first byte after the header was read but not stored. It must be written
                // before the rest of the stream, or the output and the digest would lose it.
                if (tempByte != -1) {
                    writeMail(tempBytes, md, (byte) tempByte);
                    byte[] mailBodyBytes = IOUtils.toByteArray(stream);
                    writeMail(tempBytes, md, mailBodyBytes);                   
                }
                // The digest never covers preamble lines. With a CustomHash line it is compared
                // with StandardChecksum, otherwise with the '===== Hash' value. The comparison
                // ignores case, and a mismatch is only logged; the document is still built.
                String actHash = ConversionUtil.fromBytesToHex(md.digest());
                tempMeta.setHash(actHash);
                

                
                if (tempMeta.isCustomHashActive()) {
                   if(!actHash.equalsIgnoreCase(tempMeta.getStandardChecksum()) && !isSmimeMail){
                          LOGGER.fatal("Found invalid mailfile: expected \"" + tempMeta.getBennoHash() + "\" actual \"" + actHash + "\"");
                   }                   
                } else {
                    if(!actHash.equalsIgnoreCase(tempMeta.getBennoHash()) && !isSmimeMail){
                          LOGGER.fatal("Found invalid mailfile: expected \"" + tempMeta.getBennoHash() + "\" actual \"" + actHash + "\"");
                }                    
                }
 
                // Size is taken before trimming, so it includes the bytes removed below.
                tempMeta.setSize(tempBytes.size());
                                                                    
                // Beginnt die Mail mit \r\n, werden die ersten und die letzten zwei Bytes entfernt
                if(tempBytes.toString().startsWith("\r\n")){
                    byte[] removedLineBreakatStart = Arrays.copyOfRange(tempBytes.toByteArray(), 2, tempBytes.toByteArray().length -2);                        
                    document = new MailDocument(removedLineBreakatStart, tempMeta.getMailMetaData());
                }else{
                    document = new MailDocument(tempBytes.toByteArray(), tempMeta.getMailMetaData());   
                }
                
            } catch (IOException ex) {
                // A read error leaves document null. The message shows whatever hash the preamble
                // had set so far.
                LOGGER.error("IOException error: " + tempMeta.getBennoHash() + ": " + ex);
            }
            
            
            } catch (NoSuchAlgorithmException ex) {
                LOGGER.error(null,ex);
            }
            } finally {
            
            
            try {
                // Closing the buffered wrapper also closes the caller's stream. A close failure is
                // only logged.
                stream.close();
            } catch (IOException ex) {
                LOGGER.info(ex);
            }
            }
        }
        
        return document;
    }          
}
