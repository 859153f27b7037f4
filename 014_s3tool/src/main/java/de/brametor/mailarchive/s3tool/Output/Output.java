package de.brametor.mailarchive.s3tool.Output;

import de.brametor.mailarchive.storage.s3.S3BoxStorageConfig;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Utility class for handling console output in the s3tool application.
 * Handles printing of various types of messages, maps, and streams with
 * specific formatting for clear and structured output.
 *
 * <p>Provides static methods to display headers, error messages, success
 * messages, configuration details, and stream data, improving the user
 * experience and readability of console output.</p>
 */
public final class Output {

    /**
     * Throwing here keeps even reflective instantiation from succeeding, since every member is
     * static.
     */
    private Output() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Prints an empty line to the console for output formatting.
     */
    public static void printEmptyLine() {
        // This prints a single space, so each "empty" line still carries one character before the
        // line break.
        System.out.println(" ");
    }

    /**
     * Prints the application header for the console output.
     */
    public static void printHeader() {
        printEmptyLine();
        System.out.println("S3-Tool for Benno Mailarchiv");
        // The header is always a blank line, then the title, then the separator line.
        printLine();
    }

    /**
     * Prints the headline for a mail container to the console.
     *
     * @param containerName the name of the container being printed
     */
    public static void printContainerHeadline(String containerName) {
        System.out.println("######### " + containerName + " #########");
    }

    /**
     * Prints the benno ID headline for a mail to the console.
     *
     * @param bennoId the ID of the mail being printed
     */
    public static void printBennoIdHeadline(String bennoId) {
        System.out.println("ID : " + bennoId);
    }

    /**
     * Prints an error message to the console.
     *
     * @param message the error message to be printed
     */
    public static void printError(String message) {
        System.out.println("ERROR: " + message);
    }

    /**
     * Prints a success message to the console.
     *
     * @param message the success message to be printed
     */
    public static void printSuccess(String message) {
        System.out.println("SUCCESS: " + message);
    }

    /**
     * Prints a general message to the console, followed by an empty line.
     *
     * @param message the message to be printed
     */
    public static void printMessage(String message) {
        System.out.println(message);
        printEmptyLine();
    }

    /**
     * Prints the headline for a mail within a container to the console.
     *
     * @param containerName the name of the container being printed
     * @param bennoId the ID of the mail being printed
     */
    public static void printMailHeadline(String containerName, String bennoId) {
        printContainerHeadline(containerName);
        printBennoIdHeadline(bennoId);
        printEmptyLine();
    }

    /**
     * Prints a line separator to the console for visual separation.
     */
    public static void printLine() {
        System.out.println("--------------------------------------------------");
    }

    /**
     * Prints a message indicating the successful upload of a mail.
     *
     * @param sourcePath the path of the source file uploaded
     * @param bucketName the name of the target bucket
     */
    public static void printUploadedMail(String sourcePath, String bucketName) {
        System.out.println("Upload " + sourcePath + " to bucket " + bucketName + " was successful");
        printEmptyLine();
    }

    /**
     * Prints the contents of a map to the console, with key-value pairs.
     *
     * @param map the map to be printed
     */
    public static void printMap(Map<String, Object> map) {
        // Entries print in the map's own iteration order. An empty map yields only the trailing
        // blank line, and a null value prints as "null" through string concatenation.
        map.forEach((k, v) -> System.out.println(k + " : " + v));
        printEmptyLine();
    }

    /**
     * Prints the elements of a stream to the console.
     *
     * @param stream the stream to be printed
     */
    public static void printStream(Stream<?> stream) {
        // forEach is a terminal operation, so the caller's stream is consumed here and cannot be
        // used again afterwards.
        stream.forEach(System.out::println);
    }

    /**
     * Writes a line separator to the given buffered output stream.
     *
     * @param reader the buffered output stream to write to
     * @throws IOException if an I/O error occurs
     */
    public static void printReader(BufferedOutputStream reader) throws IOException {
        // The wrapper is created without autoflush and is neither flushed nor closed. The line
        // separator can stay in the caller's buffer until the caller flushes, and the caller's
        // stream stays open.
        PrintStream printStream = new PrintStream(reader);
        printStream.println();
    }

    /**
     * Prints the content of a byte array output stream to the console.
     *
     * @param reader the byte array output stream to be printed
     */
    public static void printReader(ByteArrayOutputStream reader) {
        // print(Object) uses toString, which decodes the collected bytes with the platform default
        // charset. No line break is appended.
        System.out.print(reader);
    }

    /**
     * Prints the configuration details for a container bucket to the console.
     *
     * @param s3BoxStorageConfig the S3 bucket configuration to be printed
     */
    public static void printContainerBucketConfiguration(S3BoxStorageConfig s3BoxStorageConfig) {
        // Each getter chain assumes the config and its authentication are non-null; a null
        // authentication fails with a NullPointerException partway through the listing.
        System.out.println("Bucket-Identifier: " + s3BoxStorageConfig.getIdentifier());
        System.out.println("Bucket: " + s3BoxStorageConfig.getBucket());
        System.out.println("AuthKeyId: " + s3BoxStorageConfig.getAuthentication().getAuthKeyId());
        System.out.println("AuthKey: ********");
        System.out.println("Endpoint: " + s3BoxStorageConfig.getEndpoint());
        System.out.println("Region: " + s3BoxStorageConfig.getRegion());
        printEmptyLine();
    }

}
