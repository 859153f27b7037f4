/*
 * Holds one mail's parts: secret header bytes, gateway header lines, an optional gateway header
 * text, the raw mail, and the full mail assembled from these. All fields start null and are set
 * through setters; getters return the held objects themselves, so callers share and can change
 * them.
 */
package de.brametor.mailarchive.bennoimport.core.models;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class Mail {
    private ByteArrayOutputStream secretHeaders;
    private List<String> bennoGwHeaderList;
    private StringBuilder bennoGwHeader;
    private ByteArrayOutputStream rawMail;
    private ByteArrayOutputStream fullMail;

    public ByteArrayOutputStream getSecretHeaders() {
        return secretHeaders;
    }

    public void setSecretHeaders(ByteArrayOutputStream secretHeaders) {
        this.secretHeaders = secretHeaders;
    }

    public StringBuilder getBennoGwHeader() {
        return bennoGwHeader;
    }

    /**
     * Named in the plural but sets the single bennoGwHeader text read by getBennoGwHeader.
     */
    public void setBennoGwHeaders(StringBuilder bennoGwHeader) {
        this.bennoGwHeader = bennoGwHeader;
    }

    public ByteArrayOutputStream getRawMail() {
        return rawMail;
    }

    public void setRawMail(ByteArrayOutputStream rawMail) {
        this.rawMail = rawMail;
    }

    public ByteArrayOutputStream getFullMail() {
        return fullMail;
    }

    public void setFullMail(ByteArrayOutputStream fullMail) {
        this.fullMail = fullMail;
    }

    public List<String> getBennoGwHeaderList() {
        return bennoGwHeaderList;
    }

    public void setBennoGwHeaderList(List<String> bennoGwHeaderList) {
        this.bennoGwHeaderList = bennoGwHeaderList;
    }
}
