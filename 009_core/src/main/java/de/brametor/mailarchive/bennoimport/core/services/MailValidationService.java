/*
 * Turns a mail stream into an optional Mail by delegating to the MailCreator.
 */
package de.brametor.mailarchive.bennoimport.core.services;

import de.brametor.mailarchive.bennoimport.core.models.Mail;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

public class MailValidationService implements IMailValidation {

  private final MailCreator mailCreator;

  public MailValidationService(MailCreator mailCreator) {
    this.mailCreator = mailCreator;
  }

  @Override
  public Optional<Mail> createMail(InputStream mailInputStream) throws IOException {
    // A null result from the creator becomes an empty Optional instead of being returned as null.
    return Optional.ofNullable(mailCreator.convertInputStreamToMail(mailInputStream));
  }
}
