/*
 * Converts a mail input stream into a Mail using an injected IStreamReader: headers are read
 * first, then the body from the position the header result reports, and the body is appended to
 * the result's mail bytes. Header reading must come first since both calls read the same stream. A
 * new Mail then gets the secret headers, the raw bytes and an assembled full mail.
 */
package de.brametor.mailarchive.bennoimport.core.services;

import de.brametor.mailarchive.bennoimport.core.models.Mail;
import de.brametor.mailarchive.bennoimport.core.models.MailHeadersResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MailCreator implements IMailCreator {

    private static final Logger LOGGER = LogManager.getLogger(MailCreator.class);

    private final IStreamReader streamReader;

    public MailCreator(IStreamReader streamReader) {
        this.streamReader = streamReader;
    }

    /**
     * method that converts a Stream to a mail-object
     *
     * @param mailInputStream stream with mail
     * @return mail
     * @throws IOException if mail can't be processed
     */
    public Mail convertInputStreamToMail(InputStream mailInputStream) throws IOException {
        LOGGER.debug("Converting input stream to mail object");

        MailHeadersResult mailHeadersResult = readMailStream(mailInputStream);

        Mail mail = createMailObject(mailHeadersResult);

        LOGGER.debug("MailImport object created from input stream");

        return mail;
    }

    private MailHeadersResult readMailStream(InputStream mailInputStream) throws IOException {
        MailHeadersResult mailHeadersResult = streamReader.readMailHeaders(mailInputStream);

        // The body bytes are appended after whatever the header read already put into the mail
        // output stream, so the raw mail holds both.
        ByteArrayOutputStream currentByteOfMail = streamReader.readMailBody(mailInputStream, mailHeadersResult.getCurrentByteOfMail());
        mailHeadersResult.addDataToMailOutputStream(currentByteOfMail.toByteArray());

        return mailHeadersResult;
    }

    private Mail createMailObject(MailHeadersResult mailHeadersResult) throws IOException {
        Mail mail = new Mail();
        mail.setSecretHeaders(mailHeadersResult.getSecretHeaderStream());
        mail.setRawMail(mailHeadersResult.getMailOutputStream());

        generateFullMail(mailHeadersResult.getBennoGwHeaderList(), mail);

        return mail;
    }


    private void generateFullMail(List<String> bennoGwHeaderList, Mail mail) throws IOException {
        // Gateway header lines are attached only when present, so the Mail keeps null rather than
        // an empty list otherwise.
        if (!bennoGwHeaderList.isEmpty()) {
                mail.setBennoGwHeaderList(bennoGwHeaderList);
        }

        ByteArrayOutputStream mailStream = new ByteArrayOutputStream();
        // Parts are concatenated in the order gateway header text, secret headers, raw mail, each
        // skipped when null; getBytes uses the platform default charset.
        if (mail.getBennoGwHeader() != null) {
            mailStream.write(mail.getBennoGwHeader().toString().getBytes());
        }
        if (mail.getSecretHeaders() != null) {
            mailStream.write(mail.getSecretHeaders().toByteArray());
        }
        if (mail.getRawMail() != null) {
            mailStream.write(mail.getRawMail().toByteArray());
        }

        mail.setFullMail(mailStream);
        // Closing a ByteArrayOutputStream has no effect, so the stored full mail stays readable.
        mailStream.close();
    }

}
