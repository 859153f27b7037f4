/*
 * File variants read the whole file as UTF-8 and pass the text to the string variants. The string
 * variants strip the PEM armour, Base64-decode the body and hand the bytes to a KeyFactory for the
 * named algorithm. Problems with the text surface as IOException. An unknown algorithm, or bytes
 * that do not fit the key spec, surface as the KeyFactory's checked exceptions.
 */
package de.brametor.mailarchive.bennoauth.common.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Reads keys from PEM text: a private key in PKCS#8 ("BEGIN PRIVATE KEY"), a public key as X.509
 * SubjectPublicKeyInfo ("BEGIN PUBLIC KEY").
 */
public final class PemUtils {

  private PemUtils() {
  }

  public static PrivateKey readPrivateKeyFromFile(String filepath, String algorithm)
      throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
    return readPrivateKeyFromString(readFile(filepath), algorithm);
  }

  public static PrivateKey readPrivateKeyFromString(String pem, String algorithm)
      throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
    return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(decodePem(pem)));
  }

  public static PublicKey readPublicKeyFromFile(String filepath, String algorithm)
      throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
    return readPublicKeyFromString(readFile(filepath), algorithm);
  }

  public static PublicKey readPublicKeyFromString(String pem, String algorithm)
      throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
    return KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(decodePem(pem)));
  }

  private static String readFile(String filepath) throws IOException {
    return new String(Files.readAllBytes(Paths.get(filepath)), StandardCharsets.UTF_8);
  }

  /**
   * Drops the BEGIN/END lines and decodes the Base64 body between them.
   */
  private static byte[] decodePem(String pem) throws IOException {
    // The first pattern removes any dash-delimited label line, whatever its key type; the second
    // removes all whitespace, line breaks included, so the body decodes as one Base64 string. Text
    // that holds only armour and blanks leaves an empty body.
    String body = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
    if (body.isEmpty()) {
      throw new IOException("No key found in PEM");
    }
    try {
      // The basic decoder rejects any character outside the Base64 alphabet, and that is turned
      // into an IOException like the empty case.
      return Base64.getDecoder().decode(body);
    } catch (IllegalArgumentException ex) {
      throw new IOException("PEM is not valid Base64", ex);
    }
  }
}
