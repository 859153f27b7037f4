/*
 * Tests whether a path's file name ends with given suffixes, and renames a file in place by
 * swapping its last four characters for a suffix.
 */
package de.brametor.mailarchive.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileOperationUtils {

    private static final Logger LOGGER = LogManager.getLogger(FileOperationUtils.class);

    /**
     * A call with exactly one suffix binds to this overload rather than the varargs one. Null
     * input gives false instead of throwing.
     */
    public static boolean isFileSuffixSet(final Path filePath, final FileNameSuffix suffix) {

        if (filePath == null || suffix == null) {
            return false;
        }

        final String fileName = filePath.getFileName().toString();

        return fileName.endsWith(suffix.getValue());
    }

    public static boolean isFileSuffixSet(final Path filePath, final FileNameSuffix... suffixes) {

        if (filePath == null || suffixes == null || suffixes.length == 0) {
            return false;
        }

        final String fileName = filePath.getFileName().toString();

        for (FileNameSuffix suffix : suffixes) {
            // Null entries are skipped, so the result is true only if some non-null suffix
            // matches; an array of nulls yields false.
            if (suffix != null && fileName.endsWith(suffix.getValue())) {
                return true;
            }
        }

        return false;
    }

    public static void changeFileSuffix(Path processedFile, final FileNameSuffix fileNameSuffix) throws IOException {
        try {
            final String incomingFileName = processedFile.toString();
            // Cutting the full path string keeps the parent directory, so the file stays where it
            // is. A path shorter than four characters throws StringIndexOutOfBoundsException,
            // which is not caught.
            final String moveFilename = incomingFileName.substring(0, incomingFileName.length() - 4);

            final Path targetPath = Paths.get(moveFilename + fileNameSuffix.getValue());

            // Without copy options, Files.move throws FileAlreadyExistsException when the target
            // already exists.
            Files.move(processedFile, targetPath);
        } catch (IOException e) {
            LOGGER.warn("Problem moving .prc email file to {} {}: {} ", fileNameSuffix, processedFile.toAbsolutePath(), e.getMessage());
            // Rethrown after logging so the caller still sees the failure.
            throw e;
        }
    }

}
