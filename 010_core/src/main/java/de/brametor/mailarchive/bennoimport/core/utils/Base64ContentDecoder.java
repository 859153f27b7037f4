/*
 * Decodes standard Base64 text and reads the resulting bytes as UTF-8.
 */
package de.brametor.mailarchive.bennoimport.core.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Base64ContentDecoder implements IContentDecoder {

    @Override
    public String decode(String encodedContent) {
        // The basic decoder rejects line breaks and other non-alphabet characters with
        // IllegalArgumentException.
        byte[] decodedBytes = Base64.getDecoder().decode(encodedContent);
        return new String(decodedBytes, StandardCharsets.UTF_8);
    }
}
