/*
 * Builds error body text: "ERROR " followed by the checksum, or a fixed text when there is none.
 */
package de.brametor.mailarchive.bennoimport.rest.responses;

public class ErrorResponseMessage {
    private ErrorResponseMessage() {
        // Do nothing
    }
    public static String getMessageWithChecksum(String checksum) {
        return "ERROR " + checksum;
    }

    public static String getMessageWithoutChecksum() {
        return "ERROR no checksum";
    }
}
