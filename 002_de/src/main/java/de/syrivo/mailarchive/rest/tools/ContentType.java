package de.syrivo.mailarchive.rest.tools;

import javax.mail.BodyPart;
import javax.mail.MessagingException;

import org.apache.log4j.Logger;

public class ContentType {

    private static final Logger LOGGER = Logger.getLogger(ContentType.class);

    /**
     * Strip all parameters from a content type string, returning only the "bare" content type.
     *
     * @param contentType the content type
     * @return the bare content type
     */
    public static String bareType(final String contentType) {
        // Cuts at the first ';' and keeps any whitespace before it. "text/plain; charset=UTF-8"
        // gives "text/plain". Input without ';' is returned unchanged.
        String cleanContentType = contentType;
        if(contentType.indexOf(";") != -1){
            cleanContentType = contentType.substring(0, contentType.indexOf(";"));
        }
        return cleanContentType;
    }

    /**
     * Convenience method for obtaining the bare Content-Type of a BodyPart.
     *
     * @param bp the BodyPart
     * @return the bare content type
     */
    public static String bareType(final BodyPart bp) {
        String contentType = "";
        try {
            contentType = bp.getContentType();
        } catch (MessagingException ex) {
            LOGGER.error("Cannot fetch Content-Type: ",ex);
            // The fallback type used when the part's Content-Type cannot be read.
            contentType = "application/octet-stream";
        }
        return bareType(contentType);
    }
}
