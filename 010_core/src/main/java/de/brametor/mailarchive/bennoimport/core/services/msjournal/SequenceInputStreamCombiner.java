/*
 * Joins two streams so that all of the first is read before any of the second.
 */
package de.brametor.mailarchive.bennoimport.core.services.msjournal;

import java.io.InputStream;
import java.io.SequenceInputStream;

public class SequenceInputStreamCombiner implements IStreamCombiner {
    @Override
    public InputStream combine(InputStream first, InputStream second) {
        return new SequenceInputStream(first, second);
    }
}
