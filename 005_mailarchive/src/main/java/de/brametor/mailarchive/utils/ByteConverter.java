/*
 * Converts sizes between bytes, megabytes and gigabytes using binary factors of 1024.
 */
package de.brametor.mailarchive.utils;

public final class ByteConverter {

    private ByteConverter() {
        throw new IllegalStateException("Utility class");
    }

    public static double megabytesToGigabytes(final double megabytes) {
        return megabytes / 1024;
    }

    public static double bytesToMegabytes(final double bytes) {
        // For example, 3145728 bytes divided by 1048576 give 3.0.
        return bytes / (1024 * 1024);
    }

    public static double bytesToGigabytes(final double bytes) {
        return bytes / (1024 * 1024 * 1024);
    }

}
