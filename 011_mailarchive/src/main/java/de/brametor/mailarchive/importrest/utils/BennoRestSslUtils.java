/*
 * Builds TLS material for the REST importer from PEM files. getCertificates and getPrivateKey
 * parse a certificate chain and a private key with Bouncy Castle. createKeystore puts both under
 * one alias in an in-memory keystore, using the paths and password from the configuration
 * singleton. createSslConfiguration wraps that keystore in a Jetty server or client
 * SslContextFactory and sets its password and type. The configuration must be loaded before the
 * keystore methods run.
 */
package de.brametor.mailarchive.importrest.utils;

import de.brametor.mailarchive.importrest.config.yaml.ConfigurationHandler;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class BennoRestSslUtils {

    public static KeyStore createKeystore() throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException {
        // Runs on every call; Security.addProvider leaves an already installed provider in place.
        Security.addProvider(new BouncyCastleProvider());
        // Checking both paths first makes a missing entry fail with a named message rather than
        // inside Paths.get.
        Objects.requireNonNull(ConfigurationHandler.getInstance().getConfig().getBenno().getImporter().getRest().getServer().getSslKeyStore().getSslCertPath(), "sslCertPath in config must not be null");
        Objects.requireNonNull(ConfigurationHandler.getInstance().getConfig().getBenno().getImporter().getRest().getServer().getSslKeyStore().getSslPrivateKeyPath(), "sslPrivateKeyPath in config must not be null");

        X509Certificate[] cert = BennoRestSslUtils.getCertificates(Paths.get(ConfigurationHandler.getInstance().getConfig().getBenno().getImporter().getRest().getServer().getSslKeyStore().getSslCertPath()).toFile()); 
        PrivateKey privateKey = BennoRestSslUtils.getPrivateKey(Paths.get(ConfigurationHandler.getInstance().getConfig().getBenno().getImporter().getRest().getServer().getSslKeyStore().getSslPrivateKeyPath()).toFile());

        KeyStore keystore = KeyStore.getInstance("JKS");
        // load(null, null) initializes an empty in-memory keystore; setKeyEntry would throw
        // KeyStoreException on an uninitialized one.
        keystore.load(null, null);
        // A private key entry needs a non-empty chain, so a certificate file holding no
        // certificates throws IllegalArgumentException here. A null keystore password throws
        // NullPointerException.
        keystore.setKeyEntry("KeyStore-Benno-Import-Rest", privateKey, ConfigurationHandler.getInstance().getConfig().getBenno().getImporter().getRest().getServer().getSslKeyStore().getSslKeyStorePass().toCharArray(), cert);
        return keystore;
    }


    /**
     * Accepts a traditional key pair PEM, whose private half is returned, or a PrivateKeyInfo
     * object; any other object, or none, ends in IllegalArgumentException.
     */
    public static PrivateKey getPrivateKey(File pemFile) throws IOException {
        KeyPair pair = null;
        try (SSLPemParser reader = new SSLPemParser(new FileReader(pemFile))) {
            Object pemObject = new SSLPemParser(reader).receiveObject();
            if (pemObject instanceof PEMKeyPair) {
                pair = new JcaPEMKeyConverter().getKeyPair((PEMKeyPair) pemObject);
                return pair.getPrivate();
            } else if (pemObject instanceof PrivateKeyInfo) {
                return new JcaPEMKeyConverter().getPrivateKey(PrivateKeyInfo.getInstance(pemObject));
            }
        }
        throw new IllegalArgumentException("Could not parse private key");
    }

    public static X509Certificate[] getCertificates(File certificatePem) throws IOException, CertificateException {
        List<X509Certificate> result = new ArrayList<>();
        try(PEMParser pemParser = new PEMParser(new FileReader(certificatePem))) {
            // Reads until the parser returns null, so an empty file yields an empty array; any
            // object that is not a certificate fails the cast with ClassCastException.
            for (Object pemObject = pemParser.readObject(); pemObject != null; pemObject = pemParser.readObject()) {
                result.add(new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) pemObject));
            }
        }
        return result.toArray(new X509Certificate[result.size()]);
    }

    /**
     * isServerClient true yields a server-side factory and false a client-side one; both receive
     * the same freshly built keystore and password.
     */
    public static SslContextFactory createSslConfiguration(boolean isServerClient) throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException {
        KeyStore keystore = BennoRestSslUtils.createKeystore();
        SslContextFactory sslContextFactory = null;
        if(isServerClient) {
            sslContextFactory = new SslContextFactory.Server();
        } else {
            sslContextFactory = new SslContextFactory.Client();
        }

        Objects.requireNonNull(ConfigurationHandler.getInstance().getConfig().getBenno().getImporter().getRest().getServer().getSslKeyStore(), "sslKeyStore in config must not be null");
        sslContextFactory.setKeyStore(keystore);
        sslContextFactory.setKeyStorePassword(ConfigurationHandler.getInstance().getConfig().getBenno().getImporter().getRest().getServer().getSslKeyStore().getSslKeyStorePass());
        // Fall back to PKCS12 when sslKeyStoreType is missing or empty
        String keyStoreType;
        try {
            // A null configured type throws NullPointerException at isEmpty, which the catch below
            // maps to the same PKCS12 default as an empty one; any other value, such as JKS, is
            // used as given.
            if(!ConfigurationHandler.getInstance().getConfig().getBenno().getImporter().getRest().getServer().getSslKeyStore().getSslKeyStoreType().isEmpty()) {
                keyStoreType = ConfigurationHandler.getInstance().getConfig().getBenno().getImporter().getRest().getServer().getSslKeyStore().getSslKeyStoreType();
            } else {
                keyStoreType = "PKCS12";
            }
        } catch(NullPointerException ex) {
            keyStoreType = "PKCS12";
        }
        sslContextFactory.setKeyStoreType(keyStoreType);
        return sslContextFactory;
    }
}
