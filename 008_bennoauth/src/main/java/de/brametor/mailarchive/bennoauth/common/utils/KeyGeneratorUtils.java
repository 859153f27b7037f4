package de.brametor.mailarchive.bennoauth.common.utils;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.ECKeyGenerator;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Class to generate keys from different format (keystore, generated keys) to
 * provide the key pairs for JWKSource-Bean
 */
@Component
public class KeyGeneratorUtils {
  private static final Logger LOGGER = LogManager.getLogger(KeyGeneratorUtils.class);
  private static final String EC_KEY_GENERATOR_ALGORITHM = "EC";

  /**
   * Each property defaults to null when unset. The methods below check for null to choose between
   * configured keys and generated keys.
   */
  @Value("${benno.jwks.ec.publicKey:#{null}}")
  private String ellipticPublicKey;
  @Value("${benno.jwks.ec.privateKey:#{null}}")
  private String ellipticPrivateKey;

  @Value("${benno.jwks.jks.path:#{null}}")
  private String bennoJksPath;
  @Value("${benno.jwks.jks.alias:#{null}}")
  private String bennoJksAlias;
  /**
   * Only "pkcs12" and "jks" are accepted, and the switch compares them case-sensitively.
   */
  @Value("${benno.jwks.jks.keystoreType:pkcs12}")
  private String bennoJksKeystoreType;

  @Value("${benno.jwks.jks.password:#{null}}")
  private String bennoJksPassword;

  /**
   * Set by the file and string loaders and read by buildEcKey. The values stay on this component
   * between calls.
   */
  private ECPrivateKey privateKey = null;
  private ECPublicKey publicKey = null;

  /**
   * Generates an RSAKey object. Falls back to random generated keys, if the Key
   * Store fails.
   *
   * @throws JOSEException RSAKey couldn't be initialized
   */
  public RSAKey generateRsaKey() throws JOSEException {
    RSAKey rsaKey;
    // Every failure on the key store path ends in a random key that exists only for the lifetime
    // of this process.
    Optional<RSAKey> rsaKeyFromKeyStore = generateRsaKeyFromJks();
    if (rsaKeyFromKeyStore.isPresent()) {
      rsaKey = rsaKeyFromKeyStore.get();
      LOGGER.info("The configured JKS has been registered in the JWKS.");
    } else {
      LOGGER.warn(
          "The JKS configured by the system has been registered in the JWKS. It is valid until the Benno-Auth server is terminated.");
      rsaKey = generateDefaultRsaKey();
    }
    return rsaKey;
  }

  /**
   * Generates an ECKey object. Falls back to random generated keys, if the
   * configured key pair fails.
   *
   * @throws JOSEException ECKey couldn't be initialized
   */
  public ECKey generateEcKey() throws JOSEException {
    ECKey ecKey;
    // The configured EC keys are used when they parse. Otherwise a fresh secp256k1 key is
    // generated.
    Optional<ECKey> ecKeyWithKeyPair = generateEcKeyWithKeyPair();
    if (ecKeyWithKeyPair.isPresent()) {
      ecKey = ecKeyWithKeyPair.get();
      LOGGER.info("The configured JKS has been registered in the JWKS.");
    } else {
      LOGGER.warn(
          "The EC configured by the system has been registered in the JWKS. It is valid until the Benno-Auth server is terminated.");
      ecKey = generateDefaultEcKey();
    }
    return ecKey;
  }

  /**
   * Generates the RSAKEy object, using given the Java Key Store paramters
   *
   * @return the RsaKey from the configured PKCS12 or JKS Java Key Store, else an
   *         empty Optional
   */
  private Optional<RSAKey> generateRsaKeyFromJks() {
    // With no path configured, FileInputStream throws NullPointerException. It is caught below and
    // logged as "No JKS found".
    try (InputStream bennoJksFile = new FileInputStream(bennoJksPath)) {
      KeyStore javaKeyStore;
      switch (bennoJksKeystoreType) {
        case "pkcs12":
          javaKeyStore = KeyStore.getInstance("pkcs12");
          break;
        case "jks":
          javaKeyStore = KeyStore.getInstance("jks");
          break;
        default:
          LOGGER.error("Given Keystore Type not exists.");
          return Optional.empty();
      }
      // Without a password nothing is loaded, and the method falls through to the empty result.
      // The same password opens both the store and the key entry.
      if (bennoJksPassword != null) {
        char[] jksPassword = bennoJksPassword.toCharArray();
        javaKeyStore.load(bennoJksFile, jksPassword);
        // ofNullable turns a null result into an empty Optional, so the caller falls back to a
        // generated key.
        return Optional.ofNullable(RSAKey.load(javaKeyStore, bennoJksAlias, jksPassword));
      } else {
        LOGGER.error("No JKS password set");
      }
    } catch (IOException ioException) {
      LOGGER.error("There is an IO Error with JKS.", ioException);
    } catch (KeyStoreException keyStoreException) {
      LOGGER.error("Can't open JKS.", keyStoreException);
    } catch (CertificateException certificateException) {
      LOGGER.error("Certificate of JKS can't be loaded.", certificateException);
    } catch (NoSuchAlgorithmException noSuchAlgorithmException) {
      LOGGER.error("Given algorithm not found.", noSuchAlgorithmException);
    } catch (JOSEException joseException) {
      LOGGER.error("Can't load RSAKey.", joseException);
    } catch (NullPointerException nullPointerException) {
      LOGGER.warn("No JKS found.");
    }
    return Optional.empty();
  }

  /**
   * Generates a random RSAKey.
   *
   * @return RSAKey which consists from public and private key
   */
  private RSAKey generateDefaultRsaKey() throws JOSEException {
    // A new 2048-bit key is made on every call, so tokens signed before a restart cannot be
    // verified with it.
    return new RSAKeyGenerator(2048).generate();
  }

  /**
   * Generates an ECKey instace with KeyPairs.
   *
   * @return ECKey if reconstructing the keys worked, else an empty Optional
   */
  private Optional<ECKey> generateEcKeyWithKeyPair() {
    // The public key setting decides the source. If it names a regular file, both keys are read as
    // PEM files; otherwise both settings are treated as Base64-encoded PEM text.
    if (ellipticPublicKey != null) {
      Path publicKeyPath = Paths.get(ellipticPublicKey);
      try {
        if (Files.isRegularFile(publicKeyPath)) {
          generateKeysFromFiles(publicKeyPath);
        } else {
          generateKeysFromStrings();
        }
        return buildEcKey();
      } catch (IOException ex) {
        LOGGER.error("There is an IO Error.", ex);
      } catch (NoSuchAlgorithmException ex) {
        LOGGER.error("Given algorithm not found.", ex);
      } catch (InvalidKeySpecException ex) {
        LOGGER.error("Couldn't reconstruct public key.", ex);
      } catch (InvalidPathException ex) {
        LOGGER.error("Given path of key files are not correct.", ex);
      } catch (SecurityException ex) {
        LOGGER.error("Can't read key file.", ex);
      } catch (NullPointerException ex) {
        LOGGER.error("Public/Private key are not valid.", ex);
      } catch (IllegalArgumentException ex) {
        LOGGER.error("Public/Private key are not valid Base64.", ex);
      }
    } else {
      LOGGER.info("No EC Public key found for JWKSource.");
    }
    return Optional.empty();
  }

  /**
   * Builds the Eliptic Curve Key object
   *
   * @return the ECKey from the public key, including the private key if one is
   *         present
   */
  private Optional<ECKey> buildEcKey() {
    // The curve is taken only from the public key's parameters.
    Curve curve = Curve.forECParameterSpec(publicKey.getParams());
    // Without a private key the JWK holds only the public part, so it can verify signatures but
    // not create them.
    if (privateKey != null) {
      return Optional.ofNullable(new ECKey.Builder(curve, publicKey).privateKey(privateKey).build());
    } else {
      return Optional.ofNullable(new ECKey.Builder(curve, publicKey).build());
    }
  }

  /**
   * Generated the keys for ECKey from secret and public key files.
   *
   * @param publicKeyPath path where the public key is stored
   */
  private void generateKeysFromFiles(Path publicKeyPath)
      throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
    generatePrivateKeyFromFile();
    generatePublicKeyFromFile(publicKeyPath);
  }

  /**
   * Generates the Eliptic Curve private key from a given private key file.
   *
   * @throws IOException              PemUtil fails to read the key file
   * @throws NoSuchAlgorithmException Given algorithm couldn't be found
   * @throws InvalidKeySpecException  The given private key couldn't be
   *                                  reconstructed, as the key belongs not to the
   *                                  algorithm
   */
  private void generatePrivateKeyFromFile() throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
    if (ellipticPrivateKey != null) {
      Path privateKeyPath = Paths.get(ellipticPrivateKey);
      // A private key path that is not a regular file is skipped silently, which leaves privateKey
      // unchanged.
      if (Files.isRegularFile(privateKeyPath)) {
        privateKey = (ECPrivateKey) PemUtils.readPrivateKeyFromFile(privateKeyPath.toAbsolutePath().toString(),
            EC_KEY_GENERATOR_ALGORITHM);
      }
    }
  }

  /**
   * Generates the Eliptic Curve public key from a given public key file
   *
   * @throws IOException              PemUtil fails to read the key file
   * @throws InvalidKeySpecException  The given public key couldn't be
   *                                  reconstructed, as the key belongs not to the
   *                                  algorithm
   * @throws NoSuchAlgorithmException Given algorithm couldn't be found
   */
  private void generatePublicKeyFromFile(Path publicKeyPath)
      throws IOException, InvalidKeySpecException, NoSuchAlgorithmException {
    publicKey = (ECPublicKey) PemUtils.readPublicKeyFromFile(publicKeyPath.toAbsolutePath().toString(),
        EC_KEY_GENERATOR_ALGORITHM);
  }

  /**
   * Generates the ECKey pair with given Pems which were set in application.yml.
   *
   * @throws IOException              PemUtils can't read the input Pems
   * @throws InvalidKeySpecException  The given public key couldn't be
   *                                  reconstructed, as the key belongs not to the
   *                                  algorithm
   * @throws NoSuchAlgorithmException Given algorithm couldn't be found.
   */
  private void generateKeysFromStrings() throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
    generatePrivateKeyFromString();
    generatePublicKeyFromString();
  }

  /**
   * Generates the Eliptic Curve private key from a Base64 encoded secret key
   * string, which was provided via the application.yml.
   *
   * @throws IOException              PemUtil fails to read the secret key string
   * @throws NoSuchAlgorithmException Given algorithm couldn't be found
   * @throws InvalidKeySpecException  The given private key couldn't be
   *                                  reconstructed, as the key belongs not to the
   *                                  algorithm
   */
  private void generatePrivateKeyFromString() throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
    if (ellipticPrivateKey != null) {
      // The setting is Base64-decoded into PEM text before it is parsed.
      privateKey = (ECPrivateKey) PemUtils.readPrivateKeyFromString(
          new String(Base64.getDecoder().decode(ellipticPrivateKey)),
          EC_KEY_GENERATOR_ALGORITHM);
    }
  }

  /**
   * Generates the Eliptic Curve public key from a Base64 encoded public key
   * string, which was provided via the application.yml.
   *
   * @throws IOException              PemUtil fails to read the public key string
   * @throws InvalidKeySpecException  The given public key couldn't be
   *                                  reconstructed, as the key belongs not to the
   *                                  algorithm
   * @throws NoSuchAlgorithmException Given algorithm couldn't be found
   */
  private void generatePublicKeyFromString() throws IOException, InvalidKeySpecException, NoSuchAlgorithmException {
    // This setting is required here. A null value throws NullPointerException, which
    // generateEcKeyWithKeyPair catches.
    publicKey = (ECPublicKey) PemUtils.readPublicKeyFromString(
        new String(Base64.getDecoder().decode(ellipticPublicKey.getBytes(StandardCharsets.UTF_8))),
        EC_KEY_GENERATOR_ALGORITHM);
  }

  /**
   * Generates a random ECKey.
   *
   * @throws JOSEException ECKey couldn't registered in the ECKeyGenerator
   */
  private ECKey generateDefaultEcKey() throws JOSEException {
    // A new secp256k1 key is made on every call and kept only in memory.
    return new ECKeyGenerator(Curve.SECP256K1).provider(new BouncyCastleProvider()).generate();
  }

}
