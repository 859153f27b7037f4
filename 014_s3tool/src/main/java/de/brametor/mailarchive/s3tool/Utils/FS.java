package de.brametor.mailarchive.s3tool.Utils;

import de.brametor.mailarchive.archive.box.IBox;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.utils.CompressionUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Utility class for file operations related to the s3tool application.
 * Provides methods for file manipulation, such as creating duplicates,
 * copying files, removing files, and writing to files.
 *
 * <p>Also contains predicates used for filtering files based on certain
 * characteristics, such as file suffix and name format.</p>
 */
public final class FS {

    /**
     * Any dot excludes a file. "1a2b" passes, while "1a2b.gz" is dropped.
     */
    private static Predicate<File> filesWithoutSuffix = f -> !f.getName().contains(".");

    private static Predicate<File> notDirectory = f -> !f.isDirectory();

    /**
     * The whole name must be hex digits in either case. An empty name fails because + needs at
     * least one character, and "1a2b_tmp" fails on the underscore and letters, so duplicates never
     * reappear in listings.
     */
    private static Predicate<File> isHexString = f -> f.getName().matches("^[0-9a-fA-F]+$");

    /**
     * and() short-circuits, so the name check runs before isDirectory touches the file system.
     */
    private static Predicate<File> filePredicateChain = filesWithoutSuffix.and(notDirectory).and(isHexString);

    /**
     * Creates a duplicate of the given source file next to it, named with a "_tmp" and compression suffix.
     *
     * @param sourceFile the source file to duplicate
     * @param iBox the box context used for generating the temporary file
     * @return the newly created duplicate file
     */
    public static File createDuplicateFile(File sourceFile, IBox iBox) {
        // The target path is built before copying. An existing file with the same temp name is
        // overwritten.
        File tempFile = createTempFile(sourceFile, iBox);
        copyFile(sourceFile, tempFile);
        return tempFile;
    }

    /**
     * Builds the file path of the given box within the box's repository.
     *
     * @param iBox the box context
     * @param box the identifier of the box
     * @return the file for the box path
     */
    private static File createFile(IBox iBox, String box) {
        return new File(iBox.getRepoPath() + File.separator + box);
    }

    /**
     * Retrieves a stream of the non-directory files without suffix and with a hexadecimal name
     * from the specified box's repository.
     *
     * @param iBox the box context
     * @param box the identifier of the box
     * @return a stream of files
     */
    public static Stream<File> getFileStream(IBox iBox, String box) {
        File file = createFile(iBox, box);
        // listFiles returns null when the path is not a directory or cannot be read, and
        // requireNonNull turns that into a NullPointerException rather than an empty stream. The
        // order follows listFiles and is unspecified.
        return Arrays.stream(Objects.requireNonNull(file.listFiles()))
            .filter(filePredicateChain);
    }

    /**
     * Builds a temporary file for a given source file with a suffix based on the compression type.
     *
     * @param file the source file
     * @param iBox the box context
     * @return the temporary file
     */
    private static File createTempFile(File file, IBox iBox) {
        // The duplicate sits next to the source: /repo/box/1a2b becomes /repo/box/1a2b_tmp
        // followed by the box's compression suffix.
        String fileName = file.getAbsolutePath()
            + "_tmp" + CompressionUtil.getCompressionSuffix(iBox.getBoxConfig().getCompression());
        return new File(fileName);
    }

    /**
     * Copies a source file to a target location, replacing the target if it exists.
     *
     * @param source the source file
     * @param target the target file
     */
    public static void copyFile(File source, File target) {
        try {
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // Wrapping in an unchecked exception lets callers use copyFile without declaring
            // IOException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Removes the given list of files from the file system.
     *
     * @param files the files to remove
     */
    public static void removeFiles(File... files) {
        // The boolean from delete is ignored. Files that are missing or cannot be deleted are
        // skipped silently.
        Arrays.stream(files).forEach(File::delete);
    }

    /**
     * Writes the content of the given `MailDocument` to the specified output stream and closes it.
     *
     * @param file the output stream to write to
     * @param mailDocument the mail document containing the data to write
     * @throws IOException if an I/O error occurs
     */
    public static void writeToFile(OutputStream file, MailDocument mailDocument) throws IOException {
        // All mail data is written in one call, and then the caller's stream is closed, so it
        // cannot be used afterwards. If write throws, the stream is left open.
        file.write(mailDocument.getMailData());
        file.flush();
        file.close();
    }

}
