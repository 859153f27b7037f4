/*
 * Replaces the last four characters of a file name with a FileNameSuffix, and moves a file under
 * its new name into another directory.
 */
package de.brametor.mailarchive.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Objects;

public class FileNameUtils {

    public static String changeMailSuffix(String incomingFileName, FileNameSuffix suffix) {
        Objects.requireNonNull(incomingFileName, "Incoming file name must not be null");
        Objects.requireNonNull(suffix, "Suffix must not be null");

        if (incomingFileName.length() < 4) {
            throw new IllegalArgumentException("Incoming file name is too short to have a suffix");
        }

        // The last four characters are dropped whatever they are. For PROCESSING_SUFFIX,
        // "mail.eml" becomes "mail.prc", and a four-character name becomes the suffix alone.
        return incomingFileName.substring(0, incomingFileName.length() - 4) + suffix.getValue();
    }

    /*
    Renames a file with an extension replaced with the suffix and 
    moves it to the given target directory
     */
    public static Path renameFile(Path filePath, FileNameSuffix suffix, File targetDirectory) throws IOException {

        Objects.requireNonNull(filePath, "File path must not be null");
        Objects.requireNonNull(suffix, "Suffix must not be null");
        Objects.requireNonNull(targetDirectory, "Target directory must not be null");

        // getFileName returns null for a root path, which makes this line throw a
        // NullPointerException.
        String incomingFileName = filePath.getFileName().toString();
        String inprocessFilename = changeMailSuffix(incomingFileName, suffix);

        // Only the file name is kept; the source's own directory plays no part in the target path.
        Path inprocessFilePath = targetDirectory.toPath().resolve(inprocessFilename);
        moveFile(filePath, inprocessFilePath);

        return inprocessFilePath;
    }

    private static void moveFile(Path source, Path target) throws IOException {
        // With ATOMIC_MOVE the move either happens whole or throws, for example
        // AtomicMoveNotSupportedException across file stores. Whether an existing target is
        // replaced depends on the platform.
        Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
    }

}
