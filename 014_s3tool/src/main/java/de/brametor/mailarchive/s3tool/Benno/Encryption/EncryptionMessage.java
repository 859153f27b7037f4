/*
 * Wraps an output stream so that data written to it is encrypted with the box's configured engine
 * and public key.
 */
package de.brametor.mailarchive.s3tool.Benno.Encryption;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.box.IBox;
import de.brametor.mailarchive.utils.CryptoUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

public class EncryptionMessage {
    private Encryption encryption;

    public EncryptionMessage(IBox iBox) throws ArchiveException {
        this.encryption = new Encryption(iBox);
    }

    public OutputStream encryptMessage(OutputStream fos) throws GeneralSecurityException, IOException {
        if (encryption.getKeyPair() != null) {
            return CryptoUtils.encryptStream(
                    fos,
                    encryption.getBoxEncryption().getEngine(),
                    encryption.getKeyPair().getPublic());
        }
        // Without a loaded key pair, the caller's stream is returned unwrapped and data is written
        // unencrypted.
        return fos;
    }
}
