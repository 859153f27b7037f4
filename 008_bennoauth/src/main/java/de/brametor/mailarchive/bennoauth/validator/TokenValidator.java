/*
 * Declares the two checks a token validator offers, one on claims and one on the signature.
 */
package de.brametor.mailarchive.bennoauth.validator;

public interface TokenValidator {

    boolean checkTokenClaims();

    boolean checkTokenSignature();
}
