/*
 * Loads the key pair a box is set up to encrypt with. The constructor reads the box's
 * BoxEncryption settings, then opens the keystore file they name and takes out the key pair under
 * the configured alias. When the box has no encryption settings, both getters return null and no
 * file is opened.
 */
package de.brametor.mailarchive.s3tool.Benno.Encryption;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.box.IBox;
import de.brametor.mailarchive.archive.box.IBoxHolder;
import de.brametor.mailarchive.config.BoxEncryption;
import de.brametor.mailarchive.config.ConfigurationException;
import de.brametor.mailarchive.s3tool.Benno.Box.BennoBoxReader;
import de.brametor.mailarchive.s3tool.Output.Output;
import de.brametor.mailarchive.utils.CryptoUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

public class Encryption {
    private KeyPair keyPair;
    private BoxEncryption boxEncryption;

    public BoxEncryption getBoxEncryption() {
        return boxEncryption;
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }


    public Encryption(IBox iBox) throws ArchiveException {
        // This must run before configureEncryption, which reads boxEncryption. Here the box is
        // reopened with readOnly false, unlike in BennoContainerStorage.
        this.boxEncryption = new BennoBoxReader(iBox,false).getBoxEncryption();
        configureEncryption(iBox.getBoxHolder());
    }
    private void configureEncryption(IBoxHolder iBoxHolder) throws ConfigurationException {
        if (boxEncryption != null) {
            // try-with-resources closes the keystore stream whether loading succeeds or throws.
            try (FileInputStream fis = new FileInputStream(boxEncryption.getPrivateKeyFile())) {
                keyPair = CryptoUtils.loadKeyStore(fis,
                        boxEncryption.getPrivateKeyFilePassword(),
                        boxEncryption.getKeyStoreType()).
                        getKeyPair(
                                boxEncryption.getKeyAlias(),
                                boxEncryption.getKeyPassword());
            } catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException |
                     UnrecoverableKeyException e) {
                // Every listed failure, from an unreadable file to an unrecoverable key, prints a
                // message and is rethrown as a ConfigurationException for the box holder.
                Output.printError("Could not load keystore");
                throw new ConfigurationException(iBoxHolder, "Could not load keystore");
            }
        }
    }
}
