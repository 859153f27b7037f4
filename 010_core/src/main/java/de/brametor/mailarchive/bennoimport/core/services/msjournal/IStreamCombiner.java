/*
 * Contract for joining two streams into one that is read in sequence.
 */
package de.brametor.mailarchive.bennoimport.core.services.msjournal;

import java.io.InputStream;

public interface IStreamCombiner {
    InputStream combine(InputStream first, InputStream second);
}
