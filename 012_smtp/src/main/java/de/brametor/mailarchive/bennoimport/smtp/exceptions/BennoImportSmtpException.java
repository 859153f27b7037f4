/*
 * Unchecked exception for SMTP import failures, carrying a message and optionally the underlying
 * cause.
 */
package de.brametor.mailarchive.bennoimport.smtp.exceptions;

public class BennoImportSmtpException extends RuntimeException {
    public BennoImportSmtpException(String message, Throwable cause) {
        super(message, cause);
    }

    public BennoImportSmtpException(String message) {
        super(message);
    }
}
