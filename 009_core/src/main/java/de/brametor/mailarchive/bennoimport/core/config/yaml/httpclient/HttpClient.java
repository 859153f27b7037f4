/*
 * Carries HTTP client settings from configuration, with certificate verification on by default and
 * a connection timeout of 5000 milliseconds unless set otherwise.
 */
package de.brametor.mailarchive.bennoimport.core.config.yaml.httpclient;

public class HttpClient {
    private boolean verifyCertificate = true;
    private long connectTimeoutInMs = 5000;

    public boolean isVerifyCertificate() {
        return verifyCertificate;
    }

    public void setVerifyCertificate(boolean verifyCertificate) {
        this.verifyCertificate = verifyCertificate;
    }

    public void setConnectTimeoutInMs(long connectTimeoutInMs) {
        this.connectTimeoutInMs = connectTimeoutInMs;
    }

    public long getConnectTimeoutInMs() {
        return connectTimeoutInMs;
    }
}
