package de.brametor.mailarchive.bennoimport.core.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class BennoImportUtils {

	private static final String BASIC_USERNAME = "username";
	private static final String BASIC_PASSWORD = "password";
	private static final String IMPORT_ID = "importid";
	private static final String IMPORT_PW = "importpw";

	private BennoImportUtils(){}

	static FileFilter emlFileFilter = file -> file.getName().endsWith(".eml");

	/**
	 * Matches a whole word of at least 30 uppercase hex characters at the very end of the
	 * response. The caller must run find() or matches() on the returned Matcher.
	 */
	private static final Pattern CHECKSUM_RESPONSE = Pattern.compile("\\b[0-9A-F]{30,}\\b$");

	/**
	 * This method calculates the SHA (SHA-256) checksum of a mail file.
	 *
	 * @param mailOutputStream mailOutputStream which is processed
	 * @return String which will be the checksum of the mail (sha256 in hex)
	 * @throws IllegalStateException is thrown if the SHA-256 algorithm is not available
	 * @throws NullPointerException in case mailOutputStream == null
	 */
	public static String calculateMailChecksum(ByteArrayOutputStream mailOutputStream) throws IllegalArgumentException {
		Objects.requireNonNull(mailOutputStream, "mailOutputStream must not be null");
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(mailOutputStream.toByteArray());
			return fromBytesToHex(digest.digest());

		} catch (NoSuchAlgorithmException ex){
			throw new IllegalStateException("SHA-256 hashing algorithm unknown.", ex);
		}
	}

	private static String fromBytesToHex(byte[] bytes) {
		String hexString;
		if(bytes == null){
			hexString = "";
		} else {
			// false selects uppercase, so a 32-byte SHA-256 digest becomes 64 characters that
			// CHECKSUM_RESPONSE can match.
			hexString = new String(Hex.encodeHex(bytes, false));
		}
		return hexString;
	}

	public static String createMd5String(String text){
		return DigestUtils.md5Hex(text);
	}

	/**
	 * @param basicAuth full Basic Authorization header value, e.g. "Basic &lt;base64 credentials&gt;"
	 * @return Map with Basic Auth Infos (username, password).
	 */
	public static Map<String, String> getCredentialsFromBasicAuth(String basicAuth){
		// The header value must contain a space before the Base64 part, otherwise
		// ArrayIndexOutOfBoundsException is thrown.
		String headerValue = basicAuth.split(" ")[1];
		// only the first colon separates username and password
		String[] credentials = new String(Base64.getDecoder().decode(headerValue)).split(":", 2);
		if (credentials.length == 1){
			// credentials without password
			return Map.of(BASIC_USERNAME, credentials[0]);
		} else {
			// credentials with password
			return Map.of(BASIC_USERNAME, credentials[0], BASIC_PASSWORD, credentials[1]);
		}
	}

	public static Map<String, String> createStorageUrlUserParamsWithPassword(String basicAuth){
		var authMap = getCredentialsFromBasicAuth(basicAuth);
		// The header must carry a password. Map.of rejects the null from a missing one with
		// NullPointerException.
		return Map.of(IMPORT_ID, authMap.get(BASIC_USERNAME), IMPORT_PW, authMap.get(BASIC_PASSWORD));
	}

	public static Map<String, String> createStorageUrlUserParamsWithoutPassword(String username){
		return Map.of(IMPORT_ID, username);
	}

	/**
	 * Builds "checksum:container", or just the checksum when containerName is empty. With a
	 * 64-character checksum and the colon, 185 characters remain for the container name before the
	 * cut at 250.
	 */
	public static String setFilename(String checksum, String containerName) {
		final int FILE_LENGTH = 250;
		String fileName;
		if (!containerName.isEmpty()) {
			fileName = checksum + ":" + containerName;
		} else {
			fileName = checksum;
		}
		// cut the length if it is too long
		if (fileName.length() > FILE_LENGTH) {
			fileName = fileName.substring(0, 250);
		}
		return fileName;
	}

	/**
	 * The wait grows with the number of .eml files. For example 3 files at 200 ms give 600 ms. A
	 * missing or unreadable directory makes listFiles return null, which gives 0.
	 */
	public static int determineWaitTimeInMs(File localPath, int waitTimeInMs){
		try {
			int fileCount = Objects.requireNonNull(localPath.listFiles(emlFileFilter)).length;
			return fileCount > 0 ? fileCount * waitTimeInMs : 0;
		} catch (NullPointerException ex){
			return 0;
		}
	}

	public static Matcher getChecksumFromResponse(String response){
		return CHECKSUM_RESPONSE.matcher(response);
	}
}
