/*
 * Adapts the SMTP server's per-message callbacks to one shared listener. The factory gives each
 * message context a new handler. The handler records the envelope sender and recipient, then on
 * DATA reads the whole body into memory and passes it, with both addresses, to the listener.
 * Listener failures become a 451 temporary rejection. On success, the listener's stored response
 * text becomes the reply.
 */
package de.brametor.mailarchive.bennoimport.smtp.listeners;

import de.brametor.mailarchive.bennoimport.smtp.exceptions.BennoImportSmtpException;

import java.io.IOException;
import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.subethamail.smtp.MessageContext;
import org.subethamail.smtp.MessageHandler;
import org.subethamail.smtp.MessageHandlerFactory;
import org.subethamail.smtp.RejectException;

public class BennoMessageHandlerFactory implements MessageHandlerFactory {
    private final IBennoMessageListener listener;

    public BennoMessageHandlerFactory(IBennoMessageListener listener) {
        this.listener = listener;
    }

    @Override
    public MessageHandler create(MessageContext messageContext) {
        return new BennoMessageHandler(messageContext, listener);
    }

    /**
     * Holds per-transaction envelope state, and both fields stay null until the matching commands
     * arrive.
     */
    static class BennoMessageHandler implements MessageHandler {
        private static final Logger LOGGER = LogManager.getLogger(BennoMessageHandler.class);

        private final MessageContext messageContext;
        private final IBennoMessageListener listener;
        private String from;
        private String recipient;

        public BennoMessageHandler(MessageContext messageContext, IBennoMessageListener listener) {
            this.messageContext = messageContext;
            this.listener = listener;
        }

        @Override
        public void from(String from) throws RejectException {
            if (from == null) {
                throw new RejectException("From cannot be null");
            }
            this.from = from;
        }

        @Override
        public void recipient(String recipient) throws RejectException {
            if (recipient == null) {
                throw new RejectException("Recipient cannot be null");
            }
            this.recipient = recipient;
        }

        @Override
        public String data(InputStream inputStream) throws RejectException {
            try {
                listener.messageArrived(messageContext, from, recipient, inputStream.readAllBytes());
            } catch (BennoImportSmtpException | RejectException | IOException ex) {
                LOGGER.error("Error while processing mail", ex);
                // For example, an upload reply containing ERROR makes the listener throw with that
                // text, and the client then receives a 451 reply carrying it, signalling it may
                // retry later.
                throw new RejectException(451, ex.getMessage());
            }
            return listener.getResponseMessage();
        }

        @Override
        public void done() {

        }
    }
}
