package de.brametor.mailarchive.bennoimport.core.utils;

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

	private BennoRestSslUtils(){}

	/**
	 * Creates a jks keystore from given cert and key files
	 *
	 * @param sslCertPath               ssl cert file path
	 * @param sslPrivateKeyPath         ssl key file path
	 * @param sslKeyStorePass           password which is used to open the produced keystore
	 * @param keyStoreAlias referring to the alias value of the config parameter
	 * @return keystore contains ssl cert
	 * @throws IOException thrown if ssl file not found
	 * @throws CertificateException thrown if processing certificates results in an error
	 * @throws NoSuchAlgorithmException thrown if a cryptographic algorithm is not available
	 * @throws KeyStoreException thrown if an error occurs while creating or using a KeyStore
	 */
	public static KeyStore createJksKeystore(
		String sslCertPath,
		String sslPrivateKeyPath,
		String sslKeyStorePass,
		String keyStoreAlias
	) throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException {

		// Security.addProvider returns -1 and changes nothing when the provider is already
		// installed, so repeated calls do no harm.
		Security.addProvider(new BouncyCastleProvider());

		// These checks run before any file access, so a missing config value fails with a named
		// message.
		Objects.requireNonNull(sslCertPath, "sslCertPath in config must not be null");
		Objects.requireNonNull(sslPrivateKeyPath, "sslPrivateKeyPath in config must not be null");

		// Read certificate chain and private key
		final X509Certificate[] cert = getX509CertificatesFromPemFile(Paths.get(sslCertPath).toFile());
		final PrivateKey privateKey = getPrivateKeyFromPemFile(Paths.get(sslPrivateKeyPath).toFile());

		// Load Certificate
		final KeyStore keystore = KeyStore.getInstance("JKS");
		// Loading with null initialises an empty keystore. Without this step, setKeyEntry throws
		// KeyStoreException.
		keystore.load(null, null);
		// The keystore password also protects the key entry. sslKeyStorePass must be non-null.
		keystore.setKeyEntry(keyStoreAlias, privateKey, sslKeyStorePass.toCharArray(), cert);

		return keystore;
	}

	/**
	 * Extracts PrivateKey from pem file
	 *
	 * @param pemFile ssl key file path
	 * @return extracted PrivateKey
	 * @throws IOException thrown if ssl file not found
	 * @throws IllegalArgumentException thrown if private key could not be parsed
	 */
	public static PrivateKey getPrivateKeyFromPemFile(final File pemFile) throws IOException {
		KeyPair pair = null;
		try (SSLPemParser reader = new SSLPemParser(new FileReader(pemFile))) {
			// Only the first object read is used. It is accepted either as a PEMKeyPair or as a
			// PrivateKeyInfo. Any other object, or none, ends in the IllegalArgumentException
			// below.
			Object pemParser = new SSLPemParser(reader).receiveObject();
			if (pemParser instanceof PEMKeyPair pemKeyPair) {
				pair = new JcaPEMKeyConverter().getKeyPair(pemKeyPair);
				return pair.getPrivate();
			} else if (pemParser instanceof PrivateKeyInfo) {
				return new JcaPEMKeyConverter().getPrivateKey(PrivateKeyInfo.getInstance(pemParser));
			}
		}
		throw new IllegalArgumentException("Could not parse private key");
	}

	/**
	 * Extracts X509Certificate from pem file
	 *
	 * @param certificatePem ssl cert file path
	 * @return extracted X509Certificates
	 * @throws IOException thrown if ssl file not found
	 * @throws CertificateException thrown if processing certificates results in an error
	 */
	public static X509Certificate[] getX509CertificatesFromPemFile(final File certificatePem) throws IOException, CertificateException {
		final List<X509Certificate> result = new ArrayList<>();

		try (PEMParser pemParser = new PEMParser(new FileReader(certificatePem))) {
			Object pemObject = pemParser.readObject();
			while (pemObject != null) {
				// Every PEM object must be a certificate, or the cast throws ClassCastException.
				// An empty file yields an empty array.
				result.add(new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) pemObject));
				pemObject = pemParser.readObject();
			}
		}
		return result.toArray(new X509Certificate[0]);
	}

	/**
	 * Creates a new SslContextFactory to be used by SSL clients and servers
	 *
	 * @param isServer indicates if this side is a server
	 * @param sslCertPath public certificate file path
	 * @param sslPrivateKeyPath private key (associated to public certificate) file path
	 * @param sslKeyStorePass password to be used to secure keystore
	 * @param sslKeyStoreType keystore type
	 * @param keyStoreAlias referring to the alias value of the config parameter
	 * @return new SslContextFactory instance
	 * @throws IOException thrown if an I/O exception occurs
	 * @throws CertificateException thrown if an exception occurs when dealing with certificates
	 * @throws NoSuchAlgorithmException thrown if a cryptographic algorithm is not available
	 * @throws KeyStoreException thrown if an error occurs while creating or using a KeyStore
	 */
	public static SslContextFactory createSslContextFactory(
		boolean isServer,
		String sslCertPath,
		String sslPrivateKeyPath,
		String sslKeyStorePass,
		String sslKeyStoreType,
		String keyStoreAlias
	) throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException {
		// Load the keystore
		KeyStore keystore = createJksKeystore(sslCertPath, sslPrivateKeyPath, sslKeyStorePass, keyStoreAlias);

		// PKCS12 is the fallback when sslKeyStoreType is null or empty.
		String keyStoreType = "PKCS12";
		SslContextFactory sslContextFactory = null;

		//check if keystore is for Server
		if (isServer) {
			sslContextFactory = new SslContextFactory.Server();
		} else {
			sslContextFactory = new SslContextFactory.Client();
		}

		// Set the keystore with the private certificate
		sslContextFactory.setKeyStore(keystore);

		// Password for the keystore
		sslContextFactory.setKeyStorePassword(sslKeyStorePass);

		// Keystore type, for example, "JKS" or "PKCS12"
		//set keystore type
		try {
			// A null sslKeyStoreType throws on isEmpty(), and the catch below maps that to the
			// PKCS12 default.
			keyStoreType = !sslKeyStoreType.isEmpty() ? sslKeyStoreType : keyStoreType;
		} catch (NullPointerException ex){
			keyStoreType = "PKCS12";
		}
		sslContextFactory.setKeyStoreType(keyStoreType);

		return sslContextFactory;
	}
}
