/*
 * Writes a mail file announcing an installation into the inbox directory of the first service of
 * the first configured archive. The message gets a fixed sender, recipient and subject, three
 * custom headers and the current sent date. Its multipart body has one text part listing the rest
 * and core versions with their build times. The header, body and file are built in that order, and
 * a MessagingException is logged rather than propagated.
 */
package de.brametor.mailarchive.utils;

import de.brametor.mailarchive.Benno;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InitizalizationMail {
    
    private static final Logger LOGGER = LogManager.getLogger(InitizalizationMail.class);
    
    public static void createInitializationMailMessage(final Benno benno) {

        Message initializationMail;
        MimeMultipart multipart;

        try {
            initializationMail = createInitialiationMailHeader();
            multipart = new MimeMultipart();
            multipart.addBodyPart(createInitializationMailBody());
            initializationMail.setContent(multipart);
            // Saving comes last because writeTo serializes only what the message holds at that
            // moment.
            saveInitializationMailInInbox(initializationMail, benno);
        } catch (MessagingException me) {
            LOGGER.error(me);
        }
    }

    private static Message createInitialiationMailHeader() throws MessagingException {

        // The null Session is cast so that the MimeMessage(Session) constructor is chosen;
        // building and writing the message needs no session.
        final Message initializationMail = new MimeMessage((Session) null);

        final String fromHeader = "sender@sys.vendor.example";
        final String toHeader = "recipient@sys.vendor.example";
        final String subjectHeader = "Benno MailArchiv Installation";

        final String bennoSystemRecipientHeaderName = "X-BENNO-System-Recipient";
        // The recipient address wrapped in angle brackets.
        final String bennoSystemRecipientHeaderValue = "<" + toHeader + ">";
        
        final String bennoRestVersionHeaderName = "X-BENNO-Rest-Version";
        // Both version headers carry the 12-digit build timestamps from BennoBuildTime, not
        // version strings.
        final String bennoRestVersionHeaderValue = BennoBuildTime.restBuildTime();
        final String bennoCoreVersionHeaderName = "X-BENNO-Core-Version";
        final String bennoCoreVersionHeaderValue = BennoBuildTime.coreBuildTime();

        initializationMail.setFrom(new InternetAddress(fromHeader));
        initializationMail.setRecipient(Message.RecipientType.TO, new InternetAddress(toHeader));
        initializationMail.setSubject(subjectHeader);
        initializationMail.setHeader(bennoSystemRecipientHeaderName, bennoSystemRecipientHeaderValue);
        initializationMail.setHeader(bennoRestVersionHeaderName, bennoRestVersionHeaderValue);
        initializationMail.setHeader(bennoCoreVersionHeaderName, bennoCoreVersionHeaderValue);
        initializationMail.setSentDate(new Date());

        return initializationMail;
    }

    private static MimeBodyPart createInitializationMailBody() throws MessagingException {
        final MimeBodyPart body = new MimeBodyPart();
        // Produces two lines of the form "name: version (build time)". Each lookup reopens its
        // jar, so the build times are read again after the headers read them.
        body.setText("bennorest: " + BennoVersion.restVersion() + " (" + BennoBuildTime.restBuildTime() + ")"
        + "\nbennocore: " + BennoVersion.coreVersion() + " (" + BennoBuildTime.coreBuildTime() + ")");

        return body;
    }

    private static void saveInitializationMailInInbox(final Message initializationMail, final Benno benno) {

        // get(0) on either list throws IndexOutOfBoundsException when no archive or service is
        // configured. That runtime exception is not caught and escapes
        // createInitializationMailMessage.
        final String inboxPath = benno.getConfig().getArchiveGenerator().getArchives().get(0).services.get(0).directory.toString();

        final String initializationMailName = "initialization.eml";
        final File outputFile = new File(inboxPath + "/" + initializationMailName);

        // FileOutputStream replaces any existing initialization.eml, and try-with-resources closes
        // it even when writeTo fails.
        try (final FileOutputStream out = new FileOutputStream(outputFile)) {
            initializationMail.writeTo(out);
        } catch (IOException | MessagingException ex) {
            // Write failures are only logged, so the caller cannot tell whether the file was
            // written.
            LOGGER.error(ex);
        }
    }

}
