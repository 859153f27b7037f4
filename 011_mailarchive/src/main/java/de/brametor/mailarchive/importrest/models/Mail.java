/*
 * Mutable holder for three parts of one mail: the secret header bytes, a text header builder and
 * the raw message bytes. Each field stays null until its setter is called, and each getter returns
 * the same mutable object that was set, not a copy.
 */
package de.brametor.mailarchive.importrest.models;

import java.io.ByteArrayOutputStream;

public class Mail
{

    private ByteArrayOutputStream secretHeaders;
    private StringBuilder bennoGwHeader;
    private ByteArrayOutputStream rawMail;

    public ByteArrayOutputStream getSecretHeaders()
    {
        return secretHeaders;
    }

    public void setSecretHeaders(ByteArrayOutputStream secretHeaders)
    {
        this.secretHeaders = secretHeaders;
    }

    public StringBuilder getBennoGwHeader()
    {
        return bennoGwHeader;
    }

    public void setBennoGwHeaders(StringBuilder bennoGwHeader)
    {
        this.bennoGwHeader = bennoGwHeader;
    }

    public ByteArrayOutputStream getRawMail()
    {
        return rawMail;
    }

    public void setRawMail(ByteArrayOutputStream rawMail)
    {
        this.rawMail = rawMail;
    }

}
