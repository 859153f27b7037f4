/*
 * Contract for turning encoded text back into plain text; each implementation picks the encoding.
 */
package de.brametor.mailarchive.bennoimport.core.utils;

public interface IContentDecoder {
    String decode(String encodedContent);
}
