package de.brametor.mailarchive.bennoimport.core.services.msjournal;

import de.brametor.mailarchive.bennoimport.core.models.MicrosoftJournalingMail;

import java.util.Set;

public class BennoMailEnvelopeGenerator implements IEnvelopeGenerator {

    @Override
    public String generateEnvelope(MicrosoftJournalingMail mailData) {
        StringBuilder envelope = new StringBuilder();
        generateEnvelopeHeader(mailData.getSenders(), envelope, "X-REAL-MAILFROM: ");
        generateEnvelopeHeader(mailData.getRecipients(), envelope, "X-REAL-RCPTTO: ");
        return envelope.toString();
    }

    private void generateEnvelopeHeader(Set<String> mailData, StringBuilder envelope, String headerPrefix) {
        for (String sender : mailData) {
            // Lower-casing makes case variants that the sets kept apart print as identical lines.
            envelope.append(headerPrefix)
                    .append(sender.toLowerCase())
                    .append("\r\n");
        }
    }
}
