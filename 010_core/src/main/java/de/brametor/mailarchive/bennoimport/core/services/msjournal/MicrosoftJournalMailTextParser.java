package de.brametor.mailarchive.bennoimport.core.services.msjournal;

import de.brametor.mailarchive.bennoimport.core.models.MicrosoftJournalingMail;

import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stateful. The parsed data belongs to this instance, and each parseTextContent call replaces it.
 */
public class MicrosoftJournalMailTextParser implements IMicrosoftJournalMailParser {

    private static final Logger LOGGER = LogManager.getLogger(MicrosoftJournalMailTextParser.class);
    private final MicrosoftJournalingMail microsoftJournalingMail = new MicrosoftJournalingMail();

    /**
     * Header names must match whole and are compared ignoring case.
     */
    private static final Pattern RECIPIENT_PATTERN = Pattern.compile("^(Recipient|To|Cc|Bcc)$", Pattern.CASE_INSENSITIVE);
    /**
     * Allows the literal text "=EF=BB=BF" before the name, which is how a UTF-8 byte order mark
     * looks while still quoted-printable encoded.
     */
    private static final Pattern SENDER_PATTERN_URL_ENCODED = Pattern.compile("^(=EF=BB=BF)?Sender$", Pattern.CASE_INSENSITIVE);   
    private static final Pattern SENDER_PATTERN_RAW_BOM = Pattern.compile("^\ufeff?Sender$", Pattern.CASE_INSENSITIVE);             // Für rohe Form mit BOM
    private static final Pattern ON_BEHALF_OF_PATTERN_URL_ENCODED = Pattern.compile("^(=EF=BB=BF)?On-Behalf-Of$", Pattern.CASE_INSENSITIVE);  // Für URL-kodierten Header
    private static final Pattern ON_BEHALF_OF_PATTERN_RAW_BOM = Pattern.compile("^\ufeff?On-Behalf-Of$", Pattern.CASE_INSENSITIVE);       // Für rohe Form mit BOM
    private static final Pattern SMTP_PREFIX_PATTERN = Pattern.compile("^<smtp:", Pattern.CASE_INSENSITIVE);

    /**
     * Parses the given text content and populates the internal MicrosoftJournalingMail object with the parsed data.
     * This method is capable of handling both URL-encoded (e.g., "=EF=BB=BFSender") and raw (e.g., "\ufeffSender")
     * representations of the "Sender" and "On-Behalf-Of" headers, particularly when prefixed with a Byte Order Mark (BOM).
     * Specifically handles:
     * - URL-encoded headers as commonly found in MIME messages
     * - Raw headers with possible BOM prefix (\ufeff)
     * - Various capitalizations of "On-Behalf-Of" and "Sender" headers
     *
     * @param textContent The text content to parse, expected to be email headers or similar structured text.
     */
    @Override
    public void parseTextContent(String textContent) {
        // Clearing first means a parser keeps only the data of the last text passed to it.
        microsoftJournalingMail.clear();
        LOGGER.trace("Processing {} lines of text content", textContent.lines().count());

        textContent.lines().forEach(output -> {
            String content = output.replaceAll("[\\r\\n]", "");
            LOGGER.trace("Processing line: {}", content);

            String[] headerValue = content.split(":\\s+", 2);
            String header = headerValue[0];
            String value = headerValue.length > 1 ? headerValue[1] : "";

            if (RECIPIENT_PATTERN.matcher(header).matches()) {
                LOGGER.debug("Found recipient header: {}", header);
                recipientHandler(value);
            } else {
                // Every non-recipient line goes to senderHandler, which ignores names it does not
                // know.
                senderHandler(header, value);
            }
        });
    }

    @Override
    public MicrosoftJournalingMail getParsedMailData() {
        LOGGER.debug("Returning parsed mail data");
        return microsoftJournalingMail;
    }

    /**
     * Processes headers associated with the sender and "on behalf of" fields.
     * This method identifies sender information using patterns that match both URL-encoded headers
     * (e.g., "=EF=BB=BFSender") and raw headers with BOM characters (e.g., "\ufeffSender").
     * Handles case-insensitive matching and normalizes the sender value by converting "<smtp:" to "<".
     *
     * @param header The header name to be checked.
     * @param value  The value associated with the header.
     */
    private void senderHandler(String header, String value) {
        String senderData = "";
        String onBehalfData = "";
        String sender = "";

        // A header matches at most one of the two groups, so each matching line adds exactly one
        // sender.
        if (SENDER_PATTERN_URL_ENCODED.matcher(header).matches() || SENDER_PATTERN_RAW_BOM.matcher(header).matches()
                || header.equalsIgnoreCase("\ufeffSender")) {
            LOGGER.debug("Found sender header with value: {}", value);
            senderData = value;
        }
        if (ON_BEHALF_OF_PATTERN_URL_ENCODED.matcher(header).matches() || ON_BEHALF_OF_PATTERN_RAW_BOM.matcher(header).matches()
                || header.equalsIgnoreCase("On-Behalf-Of")) {
            LOGGER.debug("Found on-behalf-of header with value: {}", value);
            onBehalfData = value;
        }
        // Lines with an empty value add no sender.
        if (onBehalfData.isEmpty() && senderData.isEmpty()) {
            return;
        }
        
        if (!onBehalfData.isEmpty()) {
            LOGGER.debug("Using on-behalf-of value as sender: {}", onBehalfData);
            sender = onBehalfData;
        } else {
            LOGGER.debug("Using sender value: {}", senderData);
            sender = senderData;
        }
        
        // The smtp prefix is rewritten only for values containing "@".
        if (sender.contains("@")) {
            microsoftJournalingMail.setSender(SMTP_PREFIX_PATTERN.matcher(sender).replaceAll("<"));
        } else {
            microsoftJournalingMail.setSender(sender);
        }
    }

    /**
     * Handles recipient data by adding each recipient to microsoftJournalingMail,
     * skipping "Expanded:" and "Forwarded:" markers.
     *
     * @param value The recipient value to process.
     */
    private void recipientHandler(String value) {
        LOGGER.debug("Processing recipient value: {}", value);
        String[] tokens = value.split(",?\\s+");
        for (String token : tokens) {
            if (token.isEmpty()) {
                continue;
            }
            // Only exact markers are skipped, ignoring case. "Expanded:x" would be kept.
            if (!token.matches("(?i)Expanded:") && !token.matches("(?i)Forwarded:")) {
                LOGGER.trace("Adding recipient: {}", token);
                microsoftJournalingMail.addRecipient(token);
            } else {
                LOGGER.debug("Skipping special token: {}", token);
            }
        }
    }
}
