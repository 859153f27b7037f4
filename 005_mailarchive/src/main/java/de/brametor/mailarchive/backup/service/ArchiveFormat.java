package de.brametor.mailarchive.backup.service;

import java.io.OutputStream;
import java.util.Locale;

/**
 * ZIP or TAR container format for multi-mail backups.
 * Each format has a corresponding {@link BackupArchiveStreamWriter} and metadata
 * for file naming, content-type headers, and query-parameter parsing.
 */
public enum ArchiveFormat {
    TAR, ZIP;

    public String fileExtension() {
        return switch (this) {
            case TAR -> ".tar";
            case ZIP -> ".zip";
        };
    }

    public String contentType() {
        return switch (this) {
            case TAR -> "application/x-tar";
            case ZIP -> "application/zip";
        };
    }

    /**
     * The caller owns the returned writer and must call finish and then close on it.
     */
    public BackupArchiveStreamWriter createWriter(OutputStream out) {
        return switch (this) {
            case TAR -> new TarArchiveStreamWriter(out);
            case ZIP -> new ZipArchiveStreamWriter(out);
        };
    }

    public static ArchiveFormat fromParam(String param) {
        // Null or blank defaults to TAR. Matching ignores case (root locale), and any other value
        // throws IllegalArgumentException.
        if (param == null || param.isBlank()) return TAR;
        return switch (param.toLowerCase(Locale.ROOT)) {
            case "tar" -> TAR;
            case "zip", "zip64" -> ZIP; // zip64 accepted as alias
            default -> throw new IllegalArgumentException(
                    "Invalid archiveFormat: '" + param + "'. Supported values: tar, zip");
        };
    }
}
