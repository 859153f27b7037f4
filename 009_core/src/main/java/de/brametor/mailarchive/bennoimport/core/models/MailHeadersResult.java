/*
 * Collects what reading a mail's headers yields: mail bytes, secret header bytes, gateway header
 * strings and an int position, currentByteOfMail, from which the body read resumes. The streams
 * and list are created empty with each instance, so the add methods can be called right away.
 */
package de.brametor.mailarchive.bennoimport.core.models;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class MailHeadersResult {
    private ByteArrayOutputStream mailOutputStream = new ByteArrayOutputStream();
    private ByteArrayOutputStream secretHeaderStream = new ByteArrayOutputStream();
    private List<String> bennoGwHeaderList = new ArrayList<>();
    /**
     * Set by the header reader; MailCreator passes it to IStreamReader.readMailBody as the
     * starting position.
     */
    private int currentByteOfMail;

    public ByteArrayOutputStream getSecretHeaderStream() {
        return secretHeaderStream;
    }

    public List<String> getBennoGwHeaderList() {
        return bennoGwHeaderList;
    }

    public int getCurrentByteOfMail() {
        return currentByteOfMail;
    }

    public void addDataToMailOutputStream(byte[] data) {
        try {
            mailOutputStream.write(data);
        } catch (Exception ex) {
            mailOutputStream.write(data, 0, data.length - 1);
        }
    }

    public void addDataToSecretHeaderStream(byte[] data) {
        try {
            secretHeaderStream.write(data);
        } catch (Exception ex) {
            secretHeaderStream.write(data, 0, data.length - 1);
        }
    }

    public void addDataToBennoGwHeaderList(String gwHeader) {
        bennoGwHeaderList.add(gwHeader);
    }

    public ByteArrayOutputStream getMailOutputStream() {
        return mailOutputStream;
    }

    /**
     * Replaces the stream, so any bytes added before are no longer reachable from this result.
     */
    public void setMailOutputStream(ByteArrayOutputStream mailOutputStream) {
        this.mailOutputStream = mailOutputStream;
    }

    public void setCurrentByteOfMail(int currentByteOfMail) {
        this.currentByteOfMail = currentByteOfMail;
    }
}
