/*
 * Creates and deletes directories; DirectoryHandler deletes only empty ones, returning true if it
 * deleted.
 */
package de.brametor.mailarchive.bennoimport.core.services;

import java.io.IOException;
import java.nio.file.Path;

public interface IDirectoryHandler {
    void createDirectory(Path dirPath) throws IOException;
    boolean deleteDirectory(Path dirPath) throws IOException;
}
