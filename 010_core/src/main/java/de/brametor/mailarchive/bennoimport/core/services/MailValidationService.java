/*
 * Adapts the mail creator to the validation interface: a null from the creator becomes an empty
 * Optional, so callers test for presence instead of checking for null.
 */
package de.brametor.mailarchive.bennoimport.core.services;

import de.brametor.mailarchive.bennoimport.core.models.Mail;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

public class MailValidationService implements IMailValidation {

    private final IMailCreator mailCreator;

    public MailValidationService(IMailCreator mailCreator) {
        this.mailCreator = mailCreator;
    }

    @Override
    public Optional<Mail> createMail(InputStream mailInputStream) throws IOException {
        return Optional.ofNullable(mailCreator.convertInputStreamToMail(mailInputStream));
    }
}
