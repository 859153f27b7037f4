package de.brametor.mailarchive.journal;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class for checksum validation and normalization.
 */
public class ChecksumValidator {
    
    private static final Pattern CHECKSUM_64_PATTERN = Pattern.compile("^[0-9A-Fa-f]{64}$");
    private static final Pattern CHECKSUM_66_PATTERN = Pattern.compile("^[0-9A-Fa-f]{66}$");
    private static final Pattern YEARBOX_PATTERN = Pattern.compile("^\\d{4}$");
    /**
     * The alternation admits exactly 64 or 66 hex digits, never 65. normalizeYearBoxAndChecksum
     * only checks it against its own 66-digit output.
     */
    private static final Pattern YEARBOX_CHECKSUM_PATTERN = Pattern.compile("^\\d{4}:(?:[0-9A-Fa-f]{64}|[0-9A-Fa-f]{66})$");
    /**
     * Groups: 1 = year, 2 = separator, 3 = checksum. The alternation admits exactly 64 or 66
     * digits, never 65.
     */
    private static final Pattern FLEXIBLE_YEARBOX_CHECKSUM_PATTERN = Pattern.compile("^(\\d{4})([:/])([0-9A-Fa-f]{64}|[0-9A-Fa-f]{66})$");

    /**
     * Canonicalize a checksum to the internal 66-char form. A 64-char checksum gets "00" appended; a 66-char checksum is used as-is.
     * Returns null if the format is invalid.
     */
    private static String canonicalizeChecksum(String checksum) {
        if (checksum == null) {
            return null;
        }
        // Surrounding whitespace is tolerated here, unlike the isValid* methods, which reject it.
        String trimmed = checksum.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        if (CHECKSUM_66_PATTERN.matcher(trimmed).matches()) {
            // Letter case is kept as given. Boundary matching elsewhere is case-sensitive, so
            // lowercase input will not match an uppercase journal entry.
            return trimmed;
        }
        if (CHECKSUM_64_PATTERN.matcher(trimmed).matches()) {
            // Padding goes at the end, e.g. 64 hex digits become those same digits followed by
            // "00", 66 in all.
            return trimmed + "00";
        }
        return null;
    }
    
    /**
     * Validate if a checksum is a valid 66-character hexadecimal string.
     * 
     * @param checksum The checksum to validate
     * @return true if the checksum is a valid 66-character hex string, false otherwise
     */
    public static boolean isValid66Checksum(String checksum) {
        return checksum != null && CHECKSUM_66_PATTERN.matcher(checksum).matches();
    }
    
    /**
     * Check if a yearBox is a valid 4-digit year format.
     * 
     * @param yearBox The yearBox to validate
     * @return true if yearBox is exactly 4 digits (e.g., 2023, 2024)
     */
    public static boolean isValidYearBoxFormat(String yearBox) {
        return yearBox != null && YEARBOX_PATTERN.matcher(yearBox).matches();
    }
    
    /**
     * Check if the string is in standard YYYY:checksum format.
     * 
     * @param yearBoxAndChecksum The string to validate (e.g., "2024:abc123...")
     * @return true if the string matches YYYY:checksum pattern
     */
    public static boolean isValidYearBoxAndChecksumFormat(String yearBoxAndChecksum) {
        return yearBoxAndChecksum != null && YEARBOX_CHECKSUM_PATTERN.matcher(yearBoxAndChecksum).matches();
    }
    
    /**
     * Validate if a checksum is a valid 64 or 66-character hexadecimal string.
     * 
     * @param checksum The checksum to validate
     * @return true if the checksum is a valid hexadecimal string, false otherwise
     */
    public boolean isValid(String checksum) {
        // No trimming: a checksum with leading or trailing whitespace is invalid here.
        return checksum != null && (CHECKSUM_64_PATTERN.matcher(checksum).matches() || CHECKSUM_66_PATTERN.matcher(checksum).matches());
    }
    
    /**
     * Validate if a checksum is a valid 66-character hexadecimal string.
     * 
     * @param checksum The checksum to validate
     * @return true if the checksum is a valid 66-character hexadecimal string, false otherwise
     */
    public boolean isValid66(String checksum) {
        return checksum != null && CHECKSUM_66_PATTERN.matcher(checksum).matches();
    }
    
    /**
     * Validate if a checksum is a valid 64-character hexadecimal string.
     * 
     * @param checksum The checksum to validate
     * @return true if the checksum is a valid 64-character hexadecimal string, false otherwise
     */
    public boolean isValid64(String checksum) {
        return checksum != null && CHECKSUM_64_PATTERN.matcher(checksum).matches();
    }
    
    /**
     * Validate if a yearBox is a valid 4-digit year format.
     * 
     * @param yearBox The yearBox to validate
     * @return true if the yearBox is a valid 4-digit year, false otherwise
     */
    public boolean isValidYearBox(String yearBox) {
        return yearBox != null && YEARBOX_PATTERN.matcher(yearBox).matches();
    }
    
    /**
     * Validate if a string is in YYYY:checksum format (4-digit year : 64 or 66 char hex checksum).
     * 
     * @param yearBoxAndChecksum The string to validate (e.g., "2024:abc123...")
     * @return true if the string is in valid YYYY:checksum format, false otherwise
     */
    public boolean isValidYearBoxAndChecksum(String yearBoxAndChecksum) {
        return yearBoxAndChecksum != null && YEARBOX_CHECKSUM_PATTERN.matcher(yearBoxAndChecksum).matches();
    }
    
    /**
     * Normalize a user supplied token into the canonical internal form "YYYY:<66hex>".
     * Acceptance rules:
     *   - Format: YYYY + (':' or '/') + hex checksum (64 or 66 chars). The '/' is immediately replaced by ':' in the returned value.
     *   - If checksum is 64 hex chars it is padded by appending "00" -> 66 chars.
     *   - If checksum is already 66 hex chars it is used directly.
     * Returns null if token does not match or checksum length invalid.
     */
    public static String normalizeYearBoxAndChecksum(String yearBoxAndChecksum) {
        if (yearBoxAndChecksum == null) {
            return null;
        }
        String trimmed = yearBoxAndChecksum.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        // Replace every '/' with ':'
        String sanitized = trimmed.replace('/', ':');
        Matcher matcher = FLEXIBLE_YEARBOX_CHECKSUM_PATTERN.matcher(sanitized);
        if (!matcher.matches()) {
            return null;
        }
        String year = matcher.group(1); // 4 digits
        String checksumPart = matcher.group(3); // can be 64 or 66 chars
        // Group 3 already matched 64 or 66 hex digits, so this cannot return null here.
        String canonicalChecksum = canonicalizeChecksum(checksumPart);
        if (canonicalChecksum == null) {
            return null;
        }
        String canonical = year + ":" + canonicalChecksum; // YYYY + ':' + 66 chars
        // Example: "2024:" plus 64 hex digits becomes "2024:" plus the same digits and "00", 71
        // characters. This always matches the pattern.
        return YEARBOX_CHECKSUM_PATTERN.matcher(canonical).matches() ? canonical : null;
    }
    
    /**
     * Validate a checksum and throw an exception if invalid.
     * 
     * @param checksum The checksum to validate
     * @throws IllegalArgumentException if the checksum is invalid
     */
    public void validate(String checksum) {
        if (!isValid(checksum)) {
            throw new IllegalArgumentException("Invalid checksum format: " + checksum);
        }
    }
    
    /**
     * Validate a 66-character checksum and throw an exception if invalid.
     * 
     * @param checksum The checksum to validate
     * @throws IllegalArgumentException if the checksum is invalid
     */
    public void validate66(String checksum) {
        if (!isValid66(checksum)) {
            throw new IllegalArgumentException("Invalid 66-character checksum format: " + checksum);
        }
    }
    
    /**
     * Validate a yearBox and throw an exception if invalid.
     * 
     * @param yearBox The yearBox to validate
     * @throws IllegalArgumentException if the yearBox is invalid
     */
    public void validateYearBox(String yearBox) {
        if (!isValidYearBox(yearBox)) {
            throw new IllegalArgumentException("Invalid yearBox format: " + yearBox);
        }
    }
    /**
     * Validate a yearBox:checksum format and throw an exception if invalid.
     * 
     * @param yearBoxAndChecksum The String to validate
     * @throws IllegalArgumentException if the String is invalid
     */
    public void validateYearBoxAndChecksum(String yearBoxAndChecksum) {
        if (!isValidYearBoxAndChecksum(yearBoxAndChecksum)) {
            throw new IllegalArgumentException("Invalid yearBox:checksum format (expected YYYY:<64-66 hex chars>): " + yearBoxAndChecksum);
        }
    }
}
