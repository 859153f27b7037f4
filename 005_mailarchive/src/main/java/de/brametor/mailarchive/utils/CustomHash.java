/*
 * Computes a SHA-256 digest over a list of strings and returns it as hex produced by
 * ConversionUtil.
 */
package de.brametor.mailarchive.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CustomHash {
    
    private static final Logger LOGGER = LogManager.getLogger(CustomHash.class);
    
    
    public static String createCustomHash(String [] customHashParameterList, String actualHash) {

        try {
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (int i = 0; i < customHashParameterList.length; i++) {
                // Strings are fed in order, with no separator and in the platform default charset,
                // so only their concatenation counts: {"ab","c"} and {"a","bc"} give the same
                // digest.
                md.update(customHashParameterList[i].getBytes());
            }
            return ConversionUtil.fromBytesToHex(md.digest());
        } catch (NoSuchAlgorithmException ex) {
            LOGGER.error(ex);
            // The caller's existing hash is returned unchanged when SHA-256 is unavailable.
            return actualHash;
        }
    }
    
    
}
