/*
 * Static helpers for the REST mail import: raw mail bytes are hashed into an uppercase hex SHA-256
 * checksum, which setFilename combines with a padded sequence number and an optional container
 * name, and which CHECKSUM_RESPONSE finds again at the end of a server response. Other helpers
 * read the user from an Authorization header, spool a mail stream to a temp .eml file and build a
 * started Jetty HttpClient whose certificate checking follows the loaded configuration.
 */
package de.brametor.mailarchive.importrest.utils;

import de.brametor.mailarchive.importrest.config.yaml.ConfigurationHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.dynamic.HttpClientTransportDynamic;
import org.eclipse.jetty.io.ClientConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class BennoRestImportUtils {

    private BennoRestImportUtils() {
    }

    static FileFilter emlFileFilter = file -> file.getName().endsWith(".eml");

    /**
     * Matches at least 30 uppercase hex characters ending the response, so the 64-character
     * checksum from calculateMailChecksum fits.
     */
    private static final Pattern CHECKSUM_RESPONSE = Pattern.compile("\\b[0-9A-F]{30,}\\b$");

    public static String calculateMailChecksum(ByteArrayOutputStream outputStream) throws IllegalArgumentException {
        String checkSum;
        Objects.requireNonNull(outputStream, "outputStream must not be null");
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
            digest.update(outputStream.toByteArray());
            checkSum = fromBytesToHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 hashing algorithm unknown in this VM.", e);
        }
        return checkSum;
    }

    /**
     * Passing false selects uppercase digits, which CHECKSUM_RESPONSE expects; null gives an empty
     * string.
     */
    private static String fromBytesToHex( byte[] bytes ) {
        String hexString;
        if (bytes == null) {
            hexString = "";
        } else {
            hexString = new String(Hex.encodeHex(bytes, false));
        }
        return hexString;
    }

    /**
     * Takes the token after the first space, Base64-decodes it with the platform charset and keeps
     * the text before the first colon, so credentials user:pw yield user; a header without a space
     * throws ArrayIndexOutOfBoundsException.
     */
    public static String userFromAuthHeader(String authHeader) {
        String headerValue = authHeader.split(" ")[1];
        String authUser = new String(Base64.getDecoder().decode(headerValue)).split(":")[0];
        return authUser;
    }

    /**
     * Example: checksum ABC, sequence 7 and container inbox give ABC-007:inbox, while an empty
     * container drops the colon part. Results over 250 characters are cut, which can shorten the
     * container name.
     */
    public static String setFilename(String checksum, String containerName, int sequenceNumber) {
        String fileName;
        final int FILE_LENGTH = 250;
        if (containerName.length() > 0) {
            fileName = checksum + "-" + BennoRestImportUtils.sequenceNumber(sequenceNumber) + ":" + containerName;
        } else {
            fileName = checksum + "-" + BennoRestImportUtils.sequenceNumber(sequenceNumber);
        }
        if (fileName.length() > FILE_LENGTH) {
            fileName = fileName.substring(0, FILE_LENGTH);
        }
        return fileName;
    }

    // Zero-pads the sequence number to at least three digits
    private static String sequenceNumber(int sequenceNumber) {
        // Example: 5 gives 005 and 42 gives 042; values of 1000 and above and negative values are
        // returned unpadded.
        if (sequenceNumber == 0) {
            return "000";
        } else if (sequenceNumber > 0 && sequenceNumber < 10) {
            return "00" + sequenceNumber;
        } else if (sequenceNumber >= 10 && sequenceNumber < 100) {
            return "0" + sequenceNumber;
        } else if (sequenceNumber >= 100 && sequenceNumber < 1000) {
            return Integer.toString(sequenceNumber);
        } else {
            return Integer.toString(sequenceNumber);
        }
    }
    
    /**
     * Example: 4 .eml files with waitTime 500 give 2000. If the path is not a readable directory,
     * listFiles returns null and this throws NullPointerException.
     */
    public static int determineWaitTime(String localPath, int waitTime) {
        File inboxPath =  new File(localPath);
        return inboxPath.listFiles(emlFileFilter).length * waitTime;
    }

    /**
     * Neither the stream nor the temp file is closed or deleted here; the caller owns both.
     */
    public static File createTempFile(InputStream mailStream) throws IOException {
        File tmpFile = Files.createTempFile(UUID.randomUUID().toString(), ".eml").toFile() ;
        Files.copy(mailStream, tmpFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return tmpFile;
    }

    public static HttpClient clientBuilder(String remoteUrl) throws Exception {
        try {
            // Plain http URLs skip TLS setup. Every branch returns an already started client,
            // which the caller must stop.
            if (remoteUrl.matches("^http://.*")) {
                HttpClient httpClient = new HttpClient();
                httpClient.start();
                return httpClient;
            }
            SslContextFactory.Client sslContextFactory = new SslContextFactory.Client();
            if (!ConfigurationHandler.getInstance().getConfig().getBenno().getImporter().getRest().getServer().isVerifyCertificate()) {
                sslContextFactory.setTrustAll(true);
            }
            ClientConnector clientConnector= new ClientConnector();
            clientConnector.setSslContextFactory(sslContextFactory);
            HttpClient httpClient = new HttpClient(new HttpClientTransportDynamic(clientConnector));
            httpClient.start();
            return httpClient;
        } catch(NullPointerException ex) {
            HttpClient httpClient = new HttpClient();
            httpClient.start();
            return httpClient;
        } catch(Exception ex){
            throw new RuntimeException(ex);
        }
    }

    /**
     * The returned matcher has not matched yet; call find() before group() to read the checksum.
     */
    public static Matcher getChecksumFromResponse(String response) {
        return CHECKSUM_RESPONSE.matcher(response);
    }
}
