/*
 * Loads a key store to obtain a box key pair and encrypts or decrypts streams in a hybrid scheme.
 * encryptStream writes a header holding the wrapped session key and the IV, then returns a cipher
 * stream. decryptStream must read that same header in the same order before it can rebuild the
 * session key and cipher. Engine strings are passed to Cipher unchanged and cut at the first slash
 * to get the key algorithm.
 */
package de.brametor.mailarchive.utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Box encryption. A stream is encrypted with a fresh session key of the engine (e.g.
 * "AES/CBC/PKCS5Padding"); the session key, wrapped with the box's public key, and the IV stand in
 * front of the encrypted data.
 */
public class CryptoUtils {

    /**
     * A loaded key store.
     */
    public static class BennoKeyStore {

        private final KeyStore keyStore;

        BennoKeyStore(KeyStore keyStore) {
            this.keyStore = keyStore;
        }

        /**
         * Throws KeyStoreException when the alias has no key or no certificate; getKey returns
         * null for an unknown alias.
         */
        public KeyPair getKeyPair(String alias, String keyPassword)
                throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, toChars(keyPassword));
            Certificate certificate = keyStore.getCertificate(alias);
            if (privateKey == null || certificate == null) {
                throw new KeyStoreException("No key pair with alias " + alias);
            }
            return new KeyPair(certificate.getPublicKey(), privateKey);
        }
    }

    public static BennoKeyStore loadKeyStore(InputStream in, String password, String type)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance(type);
        // A null password loads the store without checking its integrity.
        keyStore.load(in, toChars(password));
        return new BennoKeyStore(keyStore);
    }

    public static OutputStream encryptStream(OutputStream out, String engine, PublicKey publicKey)
            throws GeneralSecurityException, IOException {
        // The key algorithm is the engine up to its first slash, so "AES/CBC/PKCS5Padding" yields
        // an AES session key.
        KeyGenerator generator = KeyGenerator.getInstance(keyAlgorithm(engine));
        SecretKey sessionKey = generator.generateKey();
        // The wrapping cipher is chosen by the public key's algorithm, for example RSA.
        Cipher wrapper = Cipher.getInstance(publicKey.getAlgorithm());
        wrapper.init(Cipher.WRAP_MODE, publicKey);
        byte[] wrappedKey = wrapper.wrap(sessionKey);
        Cipher cipher = Cipher.getInstance(engine);
        cipher.init(Cipher.ENCRYPT_MODE, sessionKey);
        // Engines without an IV, such as ECB modes, return null here; a zero-length IV is written
        // instead.
        byte[] iv = cipher.getIV() == null ? new byte[0] : cipher.getIV();
        // Header layout: a 4-byte big-endian wrapped-key length, the wrapped key, a 4-byte IV
        // length, then the IV, followed directly by the ciphertext.
        DataOutputStream header = new DataOutputStream(out);
        header.writeInt(wrappedKey.length);
        header.write(wrappedKey);
        header.writeInt(iv.length);
        header.write(iv);
        header.flush();
        // The final padded block is written only when the returned stream is closed, so callers
        // must close it.
        return new CipherOutputStream(out, cipher);
    }

    public static InputStream decryptStream(InputStream in, String engine, PrivateKey privateKey)
            throws GeneralSecurityException, IOException {
        DataInputStream header = new DataInputStream(in);
        // These reads mirror the header written by encryptStream; a stream with another layout
        // fails here or when unwrapping.
        byte[] wrappedKey = new byte[header.readInt()];
        header.readFully(wrappedKey);
        byte[] iv = new byte[header.readInt()];
        header.readFully(iv);
        Cipher unwrapper = Cipher.getInstance(privateKey.getAlgorithm());
        unwrapper.init(Cipher.UNWRAP_MODE, privateKey);
        SecretKey sessionKey = (SecretKey) unwrapper.unwrap(wrappedKey, keyAlgorithm(engine), Cipher.SECRET_KEY);
        Cipher cipher = Cipher.getInstance(engine);
        // A zero-length IV marks an engine initialised without an IV, matching the empty IV
        // written during encryption.
        if (iv.length > 0) {
            cipher.init(Cipher.DECRYPT_MODE, sessionKey, new IvParameterSpec(iv));
        } else {
            cipher.init(Cipher.DECRYPT_MODE, sessionKey);
        }
        return new CipherInputStream(in, cipher);
    }

    private static String keyAlgorithm(String engine) {
        int slash = engine.indexOf('/');
        return slash < 0 ? engine : engine.substring(0, slash);
    }

    private static char[] toChars(String password) {
        return password == null ? null : password.toCharArray();
    }
}
