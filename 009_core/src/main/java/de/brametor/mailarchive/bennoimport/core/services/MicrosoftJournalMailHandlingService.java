/*
 * Unwraps journal report mails: when the parsed mail carries the X-MS-Journal-Report header and
 * exactly one attachment, that attachment's stream replaces the input, and otherwise the original
 * bytes are passed on unchanged.
 */
package de.brametor.mailarchive.bennoimport.core.services;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.simplejavamail.api.email.Email;
import org.simplejavamail.converter.EmailConverter;

public class MicrosoftJournalMailHandlingService implements IJournalMailHandlingService {

  private static final Logger LOGGER = LogManager.getLogger(MicrosoftJournalMailHandlingService.class);

  /**
   * With the X-MS-Journal-Report header and exactly one attachment, the attachment content is
   * returned. In every other case a stream with the same content that was passed in is returned.
   */
  @Override
  public InputStream getMailFromJournalMail(InputStream journalMailStream) throws IOException {

    // The stream is read fully once so the same bytes can both be parsed and, in every fallback
    // case, returned as a fresh stream.
    byte[] mailBytes = journalMailStream.readAllBytes();
    Email email = EmailConverter.emlToEmail(new ByteArrayInputStream(mailBytes));
    
    if (email.getHeaders().containsKey("X-MS-Journal-Report")) {
      // Zero or several attachments make the wrapped mail ambiguous, so the journal mail itself is
      // forwarded.
      if (email.getAttachments().size() != 1) {
       LOGGER.warn("The header X-MS-Journal-Report exists, but the number of attachments is != 1. In this case, the sent mail will be forwarded."); 
      } else {
        LOGGER.debug("The mail attached to the journal mail could be loaded.");
        return email.getAttachments().get(0).getDataSource().getInputStream();
      }
    } else {
     LOGGER.warn("X-MS-Journal-Report header doesn't exist in sent mail. In this case, the sent mail will be forwarded."); 
    }
    
    return new ByteArrayInputStream(mailBytes);
  }

}
