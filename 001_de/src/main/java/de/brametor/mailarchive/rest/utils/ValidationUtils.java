package de.brametor.mailarchive.rest.utils;

import de.brametor.mailarchive.journal.ChecksumValidator;

/**
 * Utility class for common validation operations.
 */
public class ValidationUtils {

    private static final ChecksumValidator checksumValidator = new ChecksumValidator();

	private ValidationUtils() {
		// Utility class, prevent instantiation
	}

	/**
	 * Normalizes and validates archive year, box id and checksum.
	 *
	 * @param checksum the checksum to normalize
	 * @return normalized value or null if invalid
	 */
	public static String normalizeChecksumBoundary(final String checksum) {
		return ChecksumValidator.normalizeYearBoxAndChecksum(checksum);
	}

    /**
     * Null counts as valid. Only non-null values that fail normalization return false.
     */
    public static boolean isValidChecksum(final String checksum) {
		if (checksum != null && ChecksumValidator.normalizeYearBoxAndChecksum(checksum) == null) {
			return false;
		}
		return true;
	}

	/**
	 * Parses and validates offset parameter.
	 *
	 * @param offsetParam the offset parameter string
	 * @param defaultValue the default value if offsetParam is null
	 * @return parsed offset value
	 * @throws IllegalArgumentException if offset is invalid
	 */
	public static int parseOffset(String offsetParam, int defaultValue) {
		// Only null takes the default. An empty string fails parseInt and is rejected.
		if (offsetParam == null) {
			return defaultValue;
		}

		try {
			int offset = Integer.parseInt(offsetParam);

			// This is thrown outside the NumberFormatException handler, so its message reaches the
			// caller unchanged.
			if (offset < 0) {
				throw new IllegalArgumentException("Offset must be >= 0");
			}

			return offset;
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Offset must be a valid integer");
		}
	}

	/**
	 * Parses and validates limit parameter.
	 *
	 * @param limitParam the limit parameter string
	 * @param defaultValue the default value if limitParam is null
	 * @param maxLimit the maximum allowed limit
	 * @return parsed limit value
	 * @throws IllegalArgumentException if limit is invalid
	 */
	public static int parseLimit(String limitParam, int defaultValue, int maxLimit) {
		// The default is returned without being checked against maxLimit.
		if (limitParam == null) {
			return defaultValue;
		}

		try {
			int limit = Integer.parseInt(limitParam);

			// The range is 1 to maxLimit inclusive. With maxLimit 100, "100" passes and "0" and
			// "101" are rejected.
			if (limit <= 0 || limit > maxLimit) {
				throw new IllegalArgumentException(
					"Limit must be between 1 and " + maxLimit);
			}

			return limit;
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Limit must be a valid integer");
		}
	}

}
