/*
 * Picks Basic authentication when the session's MessageContext reports an authentication handler,
 * otherwise defers to the next handler. The header is built from the validator's Basic auth
 * string. The inherited modifyUrl leaves the endpoint unchanged.
 */
package de.brametor.mailarchive.bennoimport.smtp.authentication;

import de.brametor.mailarchive.bennoimport.core.utils.BennoHeaderUtils;
import de.brametor.mailarchive.bennoimport.smtp.exceptions.BennoImportSmtpException;
import de.brametor.mailarchive.bennoimport.smtp.validators.IBasicAuthUsernamePasswordValidator;

import java.util.Map;

import org.subethamail.smtp.MessageContext;

public class MessageContextAuthHandler extends BaseAuthenticationHandler {

    private final IBasicAuthUsernamePasswordValidator validator;

    public MessageContextAuthHandler(IBasicAuthUsernamePasswordValidator validator) {
        this.validator = validator;
    }

    @Override
    public AuthResult authenticate(
            final MessageContext messageContext,
            final String recipient)
            throws BennoImportSmtpException {
        // Only presence is checked; no credentials are read from the session itself.
        if (messageContext.getAuthenticationHandler().isPresent()) {
            Map<String, String> headers = BennoHeaderUtils
                    .createBasicAuthHeader(validator.getBasicAuthString());

            return new AuthResult(headers, this);
        }
        return tryNext(messageContext, recipient);
    }
}
