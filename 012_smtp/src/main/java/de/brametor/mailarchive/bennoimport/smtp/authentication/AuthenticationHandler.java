/*
 * Contract for a chain of handlers: setNext links the following handler, authenticate yields an
 * AuthResult, and modifyUrl adapts the import URL per recipient.
 */
package de.brametor.mailarchive.bennoimport.smtp.authentication;

import de.brametor.mailarchive.bennoimport.smtp.exceptions.BennoImportSmtpException;

import org.subethamail.smtp.MessageContext;

public interface AuthenticationHandler {

    AuthResult authenticate(MessageContext messageContext, String recipient) throws BennoImportSmtpException;

    void setNext(AuthenticationHandler handler);

    StringBuilder modifyUrl(StringBuilder endpoint, String recipient);
}
