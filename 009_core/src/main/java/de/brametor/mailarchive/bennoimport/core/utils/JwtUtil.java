package de.brametor.mailarchive.bennoimport.core.utils;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import javax.crypto.SecretKey;

public final class JwtUtil {

	private JwtUtil(){}

	/**
	 * Generates a JWT token with the provided subject and secret key.
	 * The token is valid for the provided expiration time.
	 *
	 * @param subject         The subject of the token, i.e. the mail checksum
	 * @param secretKey       The secret key used to sign the token - i.e. the shared secret. It has to be at least 32 bytes long.
	 * @param expirationMinutes The expiration time in minutes
	 * @return  The generated JWT token
	 */
	public static String generateJwtToken(String subject, String secretKey, long expirationMinutes) {

		// hmacShaKeyFor rejects secrets shorter than 32 UTF-8 bytes with WeakKeyException. It
		// picks the HMAC-SHA variant from the key length.
		SecretKey key = createSecretKey(secretKey);

		// With expirationMinutes 0 the token is already expired when issued. issuedAt and
		// expiration come from separate now() calls.
		return Jwts.builder()
			.subject(subject)
			.issuedAt(Date.from(Instant.now()))
			.expiration(Date.from(Instant.now().plus(expirationMinutes, ChronoUnit.MINUTES)))
			.signWith(key)
			.compact();
	}

	/**
	 * Validates the provided JWT token using the provided secret key.
	 * @param jwtToken The JWT token to validate
	 * @param secretKey The secret key used to sign the token
	 * @return <b>True</b> if the token is valid, <b>false</b> otherwise
	 */
	public static boolean validateJwtToken(String jwtToken, String secretKey) {
		try {
			Jwts.parser()
				.verifyWith(createSecretKey(secretKey))
				.build()
				.parseSignedClaims(jwtToken);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Extracts the subject from the provided JWT token using the provided secret key.
	 * @param jwtToken The JWT token to extract the subject from
	 * @param secretKey The secret key used to sign the token
	 * @return The subject of the token
	 */
	public static String getSubjectFromToken(String jwtToken, String secretKey) {
		// Unlike validateJwtToken, this throws on an invalid or expired token.
		return Jwts.parser()
			.verifyWith(createSecretKey(secretKey))
			.build()
			.parseSignedClaims(jwtToken)
			.getPayload()
			.getSubject();
	}

	/**
	 * Creates a secret key from the provided secret key string.
	 * @param secret The secret key string
	 * @return The secret key
	 */
	public static SecretKey createSecretKey(String secret) {
		return Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8));
	}
}
