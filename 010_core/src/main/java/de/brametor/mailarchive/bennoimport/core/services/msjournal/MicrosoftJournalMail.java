/*
 * Unpacks a multipart journal report into an envelope-prefixed copy of the embedded original mail.
 * Each top-level body part goes to the first handler that accepts it: message/rfc822 parts pass
 * the embedded mail back through a shared reference, and text/plain parts feed a per-call address
 * parser. After the scan the embedded mail must exist and both address sets must be non-empty. The
 * envelope generator then renders the addresses, and the stream combiner places them ahead of the
 * serialized mail.
 */
package de.brametor.mailarchive.bennoimport.core.services.msjournal;

import de.brametor.mailarchive.bennoimport.core.exceptions.JournalingMailParsingError;
import de.brametor.mailarchive.bennoimport.core.models.MicrosoftJournalingMail;
import de.brametor.mailarchive.bennoimport.core.services.IMailPartHandler;
import de.brametor.mailarchive.bennoimport.core.utils.Base64ContentDecoder;
import de.brametor.mailarchive.bennoimport.core.utils.StreamUtils;

import jakarta.mail.BodyPart;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MicrosoftJournalMail implements IJournalMailConverter {

    private static final Logger LOGGER = LogManager.getLogger(MicrosoftJournalMail.class);

    private final IEnvelopeGenerator envelopeGenerator;
    private final IStreamCombiner streamCombiner;
    private final IMicrosoftJournalMailParserFactory parserFactory;

    public MicrosoftJournalMail(IMicrosoftJournalMailParserFactory parserFactory, IEnvelopeGenerator envelopeGenerator, IStreamCombiner streamCombiner) {
        this.parserFactory = parserFactory;
        this.envelopeGenerator = envelopeGenerator;
        this.streamCombiner = streamCombiner;
    }

    @Override
    public Optional<InputStream> convert(byte[] mailBytes, MimeMessage mimeMailMessage)
            throws MessagingException, IOException {
        // Only multipart content is processed; any other content yields an empty Optional rather
        // than an exception.
        if (mimeMailMessage.getContent() instanceof MimeMultipart multipart) {
            // A fresh parser per call, since the parser holds the parsed data.
            IMicrosoftJournalMailParser currentParser = parserFactory.createParser();

            // Use AtomicReference to allow Rfc822MailPartHandler to communicate the found message.
            // This is to bridge the gap between the lambda handler and caller's context.
            AtomicReference<MimeMessage> originalMessageRef = new AtomicReference<>();

            // If there are several rfc822 parts, each one overwrites the reference, so the last
            // wins. The text parser also clears its data on every call, so only the last
            // text/plain part's addresses survive.
            List<IMailPartHandler> contextualHandlers = Arrays.asList(
                new Rfc822MailPartHandler(message -> originalMessageRef.set(message)),
                new TextPlainMailPartHandler(currentParser, new Base64ContentDecoder())
            );

            // Only top-level parts are scanned. A nested multipart matches neither handler and is
            // only logged.
            for (int i = 0; i < multipart.getCount(); i++) {
                BodyPart bodyPart = multipart.getBodyPart(i);
                boolean handled = false;
                for (IMailPartHandler handler : contextualHandlers) {
                    if (handler.canHandle(bodyPart)) {
                        handler.handle(bodyPart);
                        handled = true;
                        break;
                    }
                }
                if (!handled) {
                    LOGGER.warn("Unexpected body part type: {}", bodyPart.getContentType());
                }
            }

            MimeMessage originalMessage = originalMessageRef.get();
            // A missing embedded mail gives an empty Optional, which the handling service turns
            // into a JournalingMailParsingError.
            if (originalMessage == null) {
                LOGGER.error("Original message (rfc822) not found in journal mail.");
                return Optional.empty();
            }

            MicrosoftJournalingMail parsedMailData = currentParser.getParsedMailData();
            // An envelope without a sender or without a recipient is rejected with an unchecked
            // exception instead of an empty Optional.
            if (parsedMailData.getSenders().isEmpty() || parsedMailData.getRecipients().isEmpty()) {
                throw new JournalingMailParsingError("Parsed mail data is incomplete. Senders or recipients are missing.");
            }

            String envelope = envelopeGenerator.generateEnvelope(parsedMailData);
            InputStream envelopeStream = new ByteArrayInputStream(envelope.getBytes(StandardCharsets.UTF_8));
            InputStream messageStream = StreamUtils.toInputStream(originalMessage);

            return Optional.of(streamCombiner.combine(envelopeStream, messageStream));
        } else {
            LOGGER.warn("Journal message content is not MimeMultipart. Type: {}", mimeMailMessage.getContent().getClass().getName());
            return Optional.empty();
        }
    }
}
