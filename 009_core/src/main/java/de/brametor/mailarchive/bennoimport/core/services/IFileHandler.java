/*
 * File operations; FileHandler never overwrites on create, and removeFileIfLast deletes the named
 * file only when it is its directory's sole entry.
 */
package de.brametor.mailarchive.bennoimport.core.services;

import java.io.IOException;
import java.nio.file.Path;

public interface IFileHandler {

    void createFile(Path filePath, String fileName, String content) throws IOException;

    void removeFile(Path filePath) throws IOException;

    void removeFileIfLast(Path filePath, String fileName) throws IOException;

}
