package de.brametor.mailarchive.bennoimport.smtp.config.smtp;

/**
 * This class is used as configuration for the SSL keyStore.
 *
 */
public class SslKeyStore {

    /**
     * The password you used for the keyStore.
     */
    private String sslKeyStorePass = "";

    /**
     * The type of the keyStore. Defaults to "PKCS12".
     */
    private String sslKeyStoreType = "PKCS12";

    /**
     * The path to the certificate of your SSL keyStore.
     */
    private String sslCertPath = "";

    /**
     * The path to the private key of your SSL keyStore.
     */
    private String sslPrivateKeyPath = "";

    /**
     * Keys missing from the config keep their initial values, so these getters return null only if
     * null was set explicitly.
     */
    public String getSslKeyStorePass() {
        return sslKeyStorePass;
    }

    public void setSslKeyStorePass(String keyStorePass) {
        this.sslKeyStorePass = keyStorePass;
    }

    /**
     * Defaults to "PKCS12" when the config does not name a type.
     */
    public String getSslKeyStoreType() {
        return sslKeyStoreType;
    }

    public void setSslKeyStoreType(String keyStoreType) {
        this.sslKeyStoreType = keyStoreType;
    }

    public String getSslCertPath() {
        return sslCertPath;
    }

    public void setSslCertPath(String certPath) {
        this.sslCertPath = certPath;
    }

    public String getSslPrivateKeyPath() {
        return sslPrivateKeyPath;
    }

    public void setSslPrivateKeyPath(String privateKeyPath) {
        this.sslPrivateKeyPath = privateKeyPath;
    }
}
