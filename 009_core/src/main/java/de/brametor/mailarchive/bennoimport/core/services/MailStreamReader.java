package de.brametor.mailarchive.bennoimport.core.services;

import de.brametor.mailarchive.bennoimport.core.models.MailHeadersResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Splits a raw mail stream into its header block and the rest. Configured secret headers are
 * diverted and X-BENNO-GW values collected while the headers are read.
 */
public class MailStreamReader implements IStreamReader {

  private static final Logger LOGGER = LogManager.getLogger(MailStreamReader.class);
  private final List<String> secretHeaders;

  public MailStreamReader(List<String> secretHeaders) {
    this.secretHeaders = secretHeaders;
  }

  /**
   * This method is used to read necessary headers like Benno Gateway headers (if they exists) and
   * all configured secret headers (e.g. if they would contain any passwords).
   *
   * @param mailInputStream this is the input stream, which is used to read the mail
   * @return a result object containing all necessary information's
   */
  @Override
  public MailHeadersResult readMailHeaders(InputStream mailInputStream) throws IOException {
    LOGGER.debug("Reading mail headers");

    MailHeadersResult mailHeadersResult = new MailHeadersResult();
    boolean isHeader = true; //boolean if the mail header is still being read
    boolean receivedNewline = false; // boolean if the last char was a newline
    ByteArrayOutputStream actualLine = new ByteArrayOutputStream(1024);

    int actualMailByte = mailInputStream.read();

    if (actualMailByte == -1) {
      LOGGER.debug("Input stream is empty");
      isHeader = false;
    }

    while (isHeader) {
      String bennoGwHeader = "X-BENNO-GW";

      // A stream that ends without a blank line also ends the header loop, and the stored body
      // byte is then -1.
      if (actualMailByte == -1) {
        if (actualLine.size() > 0) {
          processAndRemoveHeaderLine(actualLine, mailHeadersResult, secretHeaders);
          addHeaderLinesToList(actualLine, bennoGwHeader, mailHeadersResult);
          actualLine.reset();
        }
        isHeader = false;
        break;
      }

      // A second line break right after a line break is the blank line that ends the headers. That
      // blank line also goes through processAndRemoveHeaderLine, so it lands in the mail output
      // stream.
      if (receivedNewline) {
        receivedNewline = false;
        if (actualMailByte == '\n' || actualMailByte == '\r') {
          isHeader = false;
          actualMailByte = consumeLineBreak(mailInputStream, actualLine, actualMailByte);
          processAndRemoveHeaderLine(actualLine, mailHeadersResult, secretHeaders);
          addHeaderLinesToList(actualLine, bennoGwHeader, mailHeadersResult);
          actualLine.reset();
          continue;
        }
        actualLine.write(actualMailByte);
      } else {
        // consumeLineBreak stores the break in actualLine, so each header line is emitted together
        // with its own line ending.
        if (actualMailByte == '\n' || actualMailByte == '\r') {
          actualMailByte = consumeLineBreak(mailInputStream, actualLine, actualMailByte);
          if (actualMailByte == ' ' || actualMailByte == '\t') {
            continue;
          }
          receivedNewline = true;
          processAndRemoveHeaderLine(actualLine, mailHeadersResult, secretHeaders);
          addHeaderLinesToList(actualLine, bennoGwHeader, mailHeadersResult);
          actualLine.reset();
          continue;
        }
        actualLine.write(actualMailByte);
      }

      actualMailByte = mailInputStream.read();
    }

    LOGGER.debug("Finished reading mail headers");
    // This byte has already been taken from the stream. readMailBody must receive it or the first
    // body byte is lost. It is -1 when the stream ended.
    mailHeadersResult.setCurrentByteOfMail(actualMailByte);
    return mailHeadersResult;
  }

  /**
   * The method reads the body of a mail. The already read byte from {@code mailHeaderResult}
   * has to handed over as a parameter.
   *
   * @param mailInputStream the input stream of the mail
   * @param actualMailByte  the current byte of the mail
   * @return Returns an OutputStream containing the mail body
   * @throws IOException if the mail stream cannot be read
   */
  @Override
  public ByteArrayOutputStream readMailBody(InputStream mailInputStream, int actualMailByte)
    throws IOException {
    LOGGER.debug("Reading mail body");
    // Closing a ByteArrayOutputStream has no effect, so the returned stream stays usable.
    try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
      // A start byte of -1 means the stream is exhausted, so the body stays empty and nothing more
      // is read.
      if (actualMailByte != -1) {
        outputStream.write(actualMailByte);
        outputStream.write(IOUtils.toByteArray(mailInputStream)); //add the rest of the input stream (mail body)
      }
      LOGGER.debug("Finished reading mail body");
      return outputStream;
    }
  }

  /**
   * Each complete line goes either to the mail output or, when its name matches a secret header,
   * to the secret header stream. It never goes to both.
   */
  private void processAndRemoveHeaderLine(ByteArrayOutputStream actualLine,
                                          MailHeadersResult mailHeadersResult,
                                          List<String> secretFilterHeaders) {
    List<String> headersToRemove = getHeaderFromLine(actualLine.toString(), secretFilterHeaders);

    if (headersToRemove.isEmpty()) {
      //just write the mail if no secret header found
      mailHeadersResult.addDataToMailOutputStream(actualLine.toByteArray());
    } else {
      String[] actualHeader = actualLine.toString().split(":", 2);
      LOGGER.debug("Removed secret header: {}", actualHeader[0]);
      mailHeadersResult.addDataToSecretHeaderStream(actualLine.toByteArray());
    }
  }

  private void addHeaderLinesToList(ByteArrayOutputStream actualLine, String header,
                                    MailHeadersResult mailHeadersResult) {
    // Takes the value after the first colon, trimmed. For example, "X-BENNO-GW: a, b\r\n" adds "a,
    // b". Every occurrence adds its own entry.
    List<String> headerResponse = getHeaderFromLine(actualLine.toString(), List.of(header));
    if (!headerResponse.isEmpty()) {
      mailHeadersResult.addDataToBennoGwHeaderList(actualLine.toString().split(":", 2)[1].trim());
    }
  }

  /**
   * CRLF and LFCR each count as one break, and a lone CR or LF is a break by itself. Returns the
   * next unread byte. For example, "\r\n\r\n" yields two breaks, which ends the headers.
   */
  private int consumeLineBreak(InputStream mailInputStream, ByteArrayOutputStream actualLine,
                               int actualMailByte)
    throws IOException {
    
    actualLine.write(actualMailByte);
    
    int previousTempByte = actualMailByte;
            
    actualMailByte = mailInputStream.read();
            
    if ((previousTempByte == '\n' && actualMailByte == '\r') || (previousTempByte == '\r' && actualMailByte == '\n')) {
      actualLine.write(actualMailByte);
      return mailInputStream.read();
    }
    
    return actualMailByte;
  }

  /**
   * Only the text before the first colon is compared, ignoring case. A line without a colon, such
   * as the blank line, never matches.
   */
  private List<String> getHeaderFromLine(String headerLine, List<String> filterHeaders) {
    String[] header = headerLine.split(":", 2);
    if (header.length >= 2) {
      return filterHeaders.stream().filter(x -> x.equalsIgnoreCase(header[0])).toList();
    }
    return new ArrayList<>();
  }

}
