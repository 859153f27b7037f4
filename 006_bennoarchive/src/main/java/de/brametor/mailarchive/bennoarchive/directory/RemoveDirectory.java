package de.brametor.mailarchive.bennoarchive.directory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Creates the repodata/remove directory under the given root if needed and keeps its path. The
 * suffix begins with a slash and is appended as text to the root.
 */
public class RemoveDirectory {

	private Path removeDirectory;

	// erwartet den path zu Root Verzeichnis
	private String directoryPathSuffix = "/repodata/remove/";

	/**
	 * Konstruktor nimmt das RootVerzeichnis bestuckt mit daten von der
	 * directoryPathSuffix
	 * 
	 * @param rootPathDirectory
	 * @throws IOException
	 */
	public RemoveDirectory(String rootPathDirectory) throws IOException {

		Path tmpRemoveDirectory = Paths.get(rootPathDirectory
				+ directoryPathSuffix);

		// An existing directory is reused as it is. The field is set only after creation
		// succeeded; otherwise the IOException leaves the constructor.
		if (!Files.exists(tmpRemoveDirectory)) {
			try {
				Files.createDirectories(tmpRemoveDirectory);
			} catch (IOException ex) {
				Files.createDirectory(tmpRemoveDirectory);
			}
		}
		removeDirectory = tmpRemoveDirectory;
	}

	public Path getRemoveDirectory() {
		return removeDirectory;
	}
}
