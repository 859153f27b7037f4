/*
 * Maps the encryption element of a box configuration onto fields through Simple XML annotations,
 * with getters and setters for each. It holds the engine name, the key store file and its
 * password, the store type, and the alias and password of the key pair inside the store.
 */
package de.brametor.mailarchive.config;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The <encryption> element of a box: the engine and the key store holding the box's key pair.
 */
@Root(name = "encryption")
public class BoxEncryption {

    @Element(name = "engine")
    private String engine;

    @Element(name = "privateKeyFile")
    private String privateKeyFile;

    /**
     * Optional; the field stays null when the element is absent.
     */
    @Element(name = "privateKeyFilePassword", required = false)
    private String privateKeyFilePassword;

    /**
     * Simple XML sets only elements present in the file, so an absent keyStoreType keeps the
     * PKCS12 default.
     */
    @Element(name = "keyStoreType", required = false)
    private String keyStoreType = "PKCS12";

    @Element(name = "keyAlias")
    private String keyAlias;

    /**
     * Optional like the file password; null when the element is absent.
     */
    @Element(name = "keyPassword", required = false)
    private String keyPassword;

    public String getEngine() {
        return engine;
    }

    public void setEngine(String engine) {
        this.engine = engine;
    }

    public String getPrivateKeyFile() {
        return privateKeyFile;
    }

    public void setPrivateKeyFile(String privateKeyFile) {
        this.privateKeyFile = privateKeyFile;
    }

    public String getPrivateKeyFilePassword() {
        return privateKeyFilePassword;
    }

    public void setPrivateKeyFilePassword(String privateKeyFilePassword) {
        this.privateKeyFilePassword = privateKeyFilePassword;
    }

    public String getKeyStoreType() {
        return keyStoreType;
    }

    public void setKeyStoreType(String keyStoreType) {
        this.keyStoreType = keyStoreType;
    }

    public String getKeyAlias() {
        return keyAlias;
    }

    public void setKeyAlias(String keyAlias) {
        this.keyAlias = keyAlias;
    }

    public String getKeyPassword() {
        return keyPassword;
    }

    public void setKeyPassword(String keyPassword) {
        this.keyPassword = keyPassword;
    }
}
