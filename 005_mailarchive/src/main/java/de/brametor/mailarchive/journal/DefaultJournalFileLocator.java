package de.brametor.mailarchive.journal;

import de.brametor.mailarchive.archive.box.IBoxGenerator;
import de.brametor.mailarchive.archive.container.IContainer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Default implementation for locating journal files within container directories.
 * Follows the structure: <baseDir>/<year>/journal/<journal-files>
 * 
 * Returns year directories in ascending order, files within each sorted by name.
 * 
 */
public class DefaultJournalFileLocator implements JournalFileLocator {
    
    private static final Logger LOGGER = LogManager.getLogger(DefaultJournalFileLocator.class);
    
    @Override
    public Stream<Path> findJournalFiles(IContainer container, String startChecksum) throws IOException {
        IBoxGenerator boxGenerator = container.getBoxGenerator();
        if (boxGenerator == null) {
            // A missing generator or directory is logged and yields no files, so the caller simply
            // iterates nothing.
            LOGGER.warn("No box generator found for container: {}", container.getIdentifier());
            return Stream.empty();
        }
        
        // Get the base directory from box generator configuration
        String baseDirectory = boxGenerator.getBoxGeneratorConfig().getDirectory();
        if (baseDirectory == null || baseDirectory.isEmpty()) {
            LOGGER.warn("No base directory configured for container: {}", container.getIdentifier());
            return Stream.empty();
        }
        
        Path containerPath = Paths.get(baseDirectory).normalize().toAbsolutePath();
        if (!Files.exists(containerPath) || !Files.isDirectory(containerPath)) {
            LOGGER.warn("Container directory does not exist or is not a directory: {}", containerPath);
            return Stream.empty();
        }
        
        // Extract year hint from startChecksum if provided (format: YYYY:checksum)
        Integer startYear = extractYearFromChecksum(startChecksum);
        
        LOGGER.debug("Searching for journal files in: {} (startYear: {})", containerPath, startYear);

        final List<Path> yearDirs;

        // Files.list is not recursive and must be closed, hence try-with-resources.
        try (Stream<Path> listing = Files.list(containerPath)) {
            yearDirs = listing
                .filter(p -> Files.isDirectory(p))
                .filter(p -> p.getFileName().toString().matches("^\\d{4}$"))
                .filter(p -> {
                // Skip year directories that are after startYear if specified
                if (startYear == null) return true;
                int year = Integer.parseInt(p.getFileName().toString());
                // Traversal runs newest to oldest from the start boundary, so directories for
                // later years cannot contain entries before that point.
                return year <= startYear;
            }).sorted(Comparator.comparing((Path p) -> Integer.parseInt(p.getFileName().toString())))
            .toList();
        }

        List<Path> journalFiles = new ArrayList<>();
        for (final Path yearDir : yearDirs) {
            final Path journalDir = yearDir.resolve("journal");
            // A year directory without a journal subdirectory is skipped silently.
            if (!Files.isDirectory(journalDir)) continue;
            try (Stream<Path> journalListing = Files.list(journalDir)) {
                journalListing
                        .filter(Files::isRegularFile)
                        .filter(this::isJournalFile)
                        .sorted(Comparator.comparing((Path p) -> p.getFileName().toString()))
                        .forEach(journalFiles::add);
            }
        }

        // The list is fully built before returning. An IOException while listing any directory
        // propagates to the caller.
        return journalFiles.stream();
    }
    
    /**
     * Check if a file is a journal file based on its name.
     * Accepts names ending in .journal or .journal.gz, or containing "journal".
     */
    private boolean isJournalFile(Path path) {
        String fileName = path.getFileName().toString().toLowerCase();
        return fileName.endsWith(".journal") || 
               fileName.endsWith(".journal.gz") ||
               fileName.contains("journal");
    }
    
    /**
     * Extract year information from a checksum string.
     * Expected format: YYYY:checksum or just checksum
     */
    Integer extractYearFromChecksum(String checksum) {
        if (checksum == null || checksum.isBlank()) {
            return null;
        }
        
        // Check for YYYY: prefix format
        if (checksum.contains(":")) {
            // Limit 2 keeps any further colons in the second part.
            String[] parts = checksum.split(":", 2);
            // parts[0] is four digits when this holds, so the parse below cannot throw.
            if (parts.length >= 1 && parts[0].matches("^\\d{4}$")) {
                try {
                    return Integer.parseInt(parts[0]);
                } catch (NumberFormatException e) {
                    LOGGER.debug("Could not parse year from checksum: {}", checksum);
                }
            }
        }
        
        // If no year prefix found, we can't determine the year
        return null;
    }
    
    /**
     * Check if a path should be included based on year filtering.
     * This is used when we have a startYear from a checksum prefix.
     */
    boolean shouldIncludePath(Path path, Path basePath, Integer startYear) {
        if (startYear == null) {
            return true; // Include all if no year filter
        }
        
        // Extract year from path structure
        Path relativePath = basePath.relativize(path);
        for (Path component : relativePath) {
            String name = component.toString();
            if (name.matches("^\\d{4}$")) {
                try {
                    int year = Integer.parseInt(name);
                    return year <= startYear; // Include if year is at or before the start year
                } catch (NumberFormatException e) {
                    // Not a valid year, continue searching
                }
            }
        }
        
        return true; // If we can't determine year, include the path
    }
}
