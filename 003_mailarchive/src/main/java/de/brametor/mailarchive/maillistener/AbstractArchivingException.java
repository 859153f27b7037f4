package de.brametor.mailarchive.maillistener;

import de.brametor.mailarchive.maildocument.MailDocument;

/**
 * Abstraction for exceptions occurring during archiving of a mail. It provides a
 * reference to the original mail document.
 *
 */
public abstract class AbstractArchivingException extends Exception {
    private final MailDocument mail;

    public AbstractArchivingException(MailDocument mail) {
        this.mail = mail;
    }

    public AbstractArchivingException(MailDocument mail, Exception innerException) {
        super(innerException);
        this.mail = mail;
    }

    public AbstractArchivingException(MailDocument mail, String message) {
        super(message);
        this.mail = mail;
    }

    public AbstractArchivingException(MailDocument mail, String message, Exception innerException) {
        super(message, innerException);
        this.mail = mail;
    }

    /**
     * Generates an error text, that includes a reference to the original mail document.
     *
     * @return the error message, prefixed with the description of the mail document.
     */
    @Override
    public String getMessage() {
        // The mail must not be null, since toString() is called on it. When built without a
        // message, super.getMessage() is null, so the text ends in "null". With only a cause, it
        // ends in the cause's toString().
        return "Mail \"" + mail.toString() + "\": \n" + super.getMessage();
    }

    public MailDocument getMail() {
        return mail;
    }
}
