package de.brametor.mailarchive.rest.utils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class for parsing human-readable size strings into bytes.
 * 
 * Supported units: kb, mb, gb, tb (case-insensitive)
 * Examples: "50gb", "100MB", "1.5tb"
 * 
 * Note: Uses decimal multipliers (1kb = 1000 bytes).
 */
public final class SizeParser {
    public static final long NO_LIMIT = -1L;
    /**
     * Digits are required before any decimal point, so ".5gb" is rejected. No sign is allowed, and
     * whitespace around the number and unit is accepted. "0kb" matches and is rejected further
     * down.
     */
    private static final Pattern SIZE_PATTERN = Pattern.compile("^\\s*(\\d+(?:\\.\\d+)?)\\s*(kb|mb|gb|tb)\\s*$", Pattern.CASE_INSENSITIVE);
    
    private SizeParser() {
        // Utility class, prevent instantiation
    }
    
    /**
     * Parses a size string and converts it to bytes.
     * 
     * @param sizeString the size string to parse (e.g., "50gb", "100mb")
     * @return the size in bytes, or {@link #NO_LIMIT} if the input is null or blank
     * @throws IllegalArgumentException if the format is invalid or the number is not positive
     */
    public static long parseToBytes(final String sizeString) {
        if (sizeString == null || sizeString.trim().isEmpty()) {
            return NO_LIMIT;
        }
        
        final Matcher matcher = SIZE_PATTERN.matcher(sizeString);
        if (!matcher.matches()) {
            throw new IllegalArgumentException(
                "Invalid size format '" + sizeString + "'. " +
                "Expected format: <number><unit> (e.g., 50GB, 100MB). " +
                "Supported units: kb, mb, gb, tb");
        }
        
        final String valueStr = matcher.group(1);
        final String unit = matcher.group(2).toLowerCase(Locale.ROOT);
        
        // Parse as double to support decimals, round after applying the unit
        final double value;
        try {
            value = Double.parseDouble(valueStr);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Size must contain a valid number");
        }
        
        // This also rejects zero written with decimals, such as "0.0mb".
        if (value <= 0) {
            throw new IllegalArgumentException("Size must be a positive value");
        }
        
        final long multiplier = getUnitMultiplier(unit);
        
        // Checked before multiplying, using integer division. For tb the bound is 9223372, so
        // "9223372tb" passes and "9223372.5tb" is rejected.
        if (value > Long.MAX_VALUE / multiplier) {
            throw new IllegalArgumentException("Size value is too large");
        }
        
        // Rounds to the nearest byte. "1.5kb" gives 1500, and "0.0004kb" gives 0.
        return Math.round(value * multiplier);
    }
    
    private static long getUnitMultiplier(final String unit) {
        // Use decimal multipliers (1000)
        return switch (unit) {
            case "kb" -> 1000L;
            case "mb" -> 1_000_000L;
            case "gb" -> 1_000_000_000L;
            case "tb" -> 1_000_000_000_000L;
            // Not reachable from parseToBytes, because the pattern allows only these four units
            // and the unit is lowercased.
            default -> throw new IllegalArgumentException(
                "Invalid unit '" + unit + "'. Supported units: kb, mb, gb, tb");
        };
    }
}
