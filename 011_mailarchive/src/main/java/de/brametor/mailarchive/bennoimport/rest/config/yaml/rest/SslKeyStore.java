/*
 * Holds SSL key store settings: a password, a key store type, and paths to a certificate and a
 * private key.
 */
package de.brametor.mailarchive.bennoimport.rest.config.yaml.rest;

public class SslKeyStore {

    /**
     * Every string starts as empty rather than null, so the getters return null only if a setter
     * was given null.
     */
    private String sslKeyStorePass = "";

    /**
     * PKCS12 is a standard java.security.KeyStore type name.
     */
    private String sslKeyStoreType = "PKCS12";

    private String sslCertPath = "";

    private String sslPrivateKeyPath = "";

    public String getSslKeyStorePass() {
        return sslKeyStorePass;
    }

    public void setSslKeyStorePass(String sslKeyStorePass) {
        this.sslKeyStorePass = sslKeyStorePass;
    }

    public String getSslKeyStoreType() {
        return sslKeyStoreType;
    }

    public void setSslKeyStoreType(String sslKeyStoreType) {
        this.sslKeyStoreType = sslKeyStoreType;
    }

    public String getSslCertPath() {
        return sslCertPath;
    }

    public void setSslCertPath(String sslCertPath) {
        this.sslCertPath = sslCertPath;
    }

    public String getSslPrivateKeyPath() {
        return sslPrivateKeyPath;
    }

    public void setSslPrivateKeyPath(String sslPrivateKeyPath) {
        this.sslPrivateKeyPath = sslPrivateKeyPath;
    }
}
