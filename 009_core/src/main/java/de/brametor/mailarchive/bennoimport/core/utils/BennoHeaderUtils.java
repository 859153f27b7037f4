/*
 * Static helpers for HTTP header values and maps: the BennoGW header built from a string array,
 * Basic and Bearer Authorization values, and a Bearer header holding a JWT made by JwtUtil.
 */
package de.brametor.mailarchive.bennoimport.core.utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;

public class BennoHeaderUtils {

	private BennoHeaderUtils(){}

	/**
	 * Works on a copy, so the caller's map is unchanged; an existing BennoGW entry is replaced.
	 */
	public static Map<String, String> setBennoGwHeaderToMailHeaders(Map<String, String> mailHeaders, String[] bennoGwHeaders) {
		Map<String, String> headerMap = new HashMap<>(mailHeaders);
		headerMap.put(Headers.BENNOGW.getValue(), arrayToHttpHeaderValue(bennoGwHeaders));
		return headerMap;
	}

	/**
	 * Joins with ", " after quoting, e.g. {"a", "b,c"} gives a, "b,c", so a comma inside a value
	 * is not read as a separator.
	 */
	public static String arrayToHttpHeaderValue(String[] array) {
		return Arrays.stream(array)
			.map(BennoHeaderUtils::escapeAndQuoteIfNeeded)
			.collect(Collectors.joining(", "));
	}

	/**
	 * Backslashes are doubled before quotes are escaped; in the reverse order the backslash added
	 * before each quote would be doubled too.
	 */
	private static String escapeAndQuoteIfNeeded(String value) {
		if (value.contains(",") || value.contains("\"") || value.contains("\\")) {
			return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
		}
		return value;
	}

	public static String createBasicAuthString(String username, String password){
		String authString = username + ":" + password;
		byte[] authEncBytes = Base64.encodeBase64(authString.getBytes());
		String authStringEnc = new String(authEncBytes);
		return "Basic " + authStringEnc;
	}

	public static String createBearerToken(String tokenValue){
		return "Bearer " + tokenValue;
	}

	public static Map<String, String> createBearerTokenHeader(String tokenValue){
		return Map.of(Headers.AUTHORIZATION.getValue(), createBearerToken(tokenValue));
	}

	public static Map<String, String> createBasicAuthHeader(String username, String password){
		return Map.of(Headers.AUTHORIZATION.getValue(), createBasicAuthString(username, password));
	}

	public static Map<String, String> createBasicAuthHeader(String basicAuthString){
		return Map.of(Headers.AUTHORIZATION.getValue(), basicAuthString);
	}

	public static String getTokenFromBearerAuth(String bearerAuth){
		// Returns the text after the first space, e.g. "Bearer abc" gives "abc".
		return bearerAuth.split(" ")[1];
	}

	/**
	 * The JWT subject is mailChecksum. mailHeaders must be mutable, since every entry is dropped
	 * and only Authorization remains.
	 */
	public static void createBearerTokenHeader(String mailChecksum, Map<String, String> mailHeaders, String sharedSecret, long expirationMinutes) {
		final String token = JwtUtil.generateJwtToken(mailChecksum, sharedSecret, expirationMinutes);
		//remove existing headers and set new one
		mailHeaders.clear();
		mailHeaders.put(Headers.AUTHORIZATION.getValue(), createBearerTokenHeader(token).get(Headers.AUTHORIZATION.getValue()));
	}
}
