/*
 * Picks the per-entry content format: the entry-name and temp-file extensions and the parsing of a
 * request parameter.
 */
package de.brametor.mailarchive.backup.service;

import java.util.Locale;

/**
 * Per-entry file format for backup content.
 * Combines file extension, temp-file suffix, and query-parameter parsing.
 */
public enum BackupFormat {
    EML, GZIP;

    public String fileExtension() {
        return this == GZIP ? ".eml.gz" : ".eml";
    }

    public String tempFileSuffix() {
        return this == GZIP ? ".gz" : ".eml";
    }

    /**
     * Null or blank selects EML. Otherwise matching ignores case, "gz" and "gzip" both select
     * GZIP, and any other value throws IllegalArgumentException.
     */
    public static BackupFormat fromParam(String param) {
        if (param == null || param.isBlank()) return EML;
        return switch (param.toLowerCase(Locale.ROOT)) {
            case "gz", "gzip" -> GZIP;
            case "eml" -> EML;
            default -> throw new IllegalArgumentException(
                    "Invalid format: '" + param + "'. Supported values: eml, gz");
        };
    }
}
