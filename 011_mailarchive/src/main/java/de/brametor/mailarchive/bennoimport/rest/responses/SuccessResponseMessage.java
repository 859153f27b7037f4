/*
 * Builds success body text, either "OK " plus the checksum or a bare "OK"; EndpointResponseUtils
 * uses the checksum form.
 */
package de.brametor.mailarchive.bennoimport.rest.responses;

/**
 * Constructs messages for success responses.
 */
public class SuccessResponseMessage {

    private SuccessResponseMessage() {
        // Do nothing
    }

    public static String getMessageWithChecksum(String checksum) {
        return "OK " + checksum;
    }

    public static String getMessageWithoutChecksum() {
        return "OK";
    }
}
