package de.brametor.mailarchive.bennoimport.smtp.authentication;

import de.brametor.mailarchive.bennoimport.smtp.exceptions.BennoImportSmtpException;

import org.subethamail.smtp.MessageContext;

public abstract class BaseAuthenticationHandler implements AuthenticationHandler {

    /**
     * Null marks the last link of the chain.
     */
    protected AuthenticationHandler next;

    @Override
    public void setNext(AuthenticationHandler handler) {
        this.next = handler;
    }

    /**
     * Modifies the endpoint-url of the Import to suit the authentication handler's needs.
     *
     * @param endpoint   Import-Endpoint
     * @param recipient: message recipient
     * @implNote The default implementation returns the unmodified endpoint.
     */
    @Override
    public StringBuilder modifyUrl(StringBuilder endpoint, String recipient) {
        return endpoint;
    }

    /**
     * Passes the request on to the next handler. At the end of the chain it throws, so a message
     * that no handler accepts always ends in BennoImportSmtpException.
     */
    protected AuthResult tryNext(MessageContext messageContext, String recipient) throws BennoImportSmtpException {
        if (next != null) {
            return next.authenticate(messageContext, recipient);
        }

        throw new BennoImportSmtpException("No suitable authentication method available");
    }
}
