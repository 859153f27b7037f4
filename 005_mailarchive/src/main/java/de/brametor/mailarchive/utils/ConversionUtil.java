package de.brametor.mailarchive.utils;

import java.util.Base64;
import java.util.Locale;

/**
 * Conversions between bytes, hex and Base64 as the archive writes them: hex is upper case.
 */
public class ConversionUtil {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static String fromBytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return hex.toString();
    }

    /**
     * A null array gives null.
     */
    public static String fromBytesToB64(byte[] bytes) {
        return bytes == null ? null : Base64.getEncoder().encodeToString(bytes);
    }

    public static byte[] fromHexToBytes(String hex) throws ConversionException {
        if (hex == null || hex.length() % 2 != 0) {
            throw new ConversionException("Not a hex string: " + hex);
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new ConversionException("Not a hex string: " + hex);
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    public static int fromHexToInt(String hex) {
        return Integer.parseInt(hex, 16);
    }

    /**
     * Two upper case hex digits, as the duplicate counter at the end of a mail id.
     */
    public static String fromIntToHex(int value) {
        return String.format(Locale.ROOT, "%02X", value);
    }
}
