package de.brametor.mailarchive.bennoimport.core.utils;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class FileCheckerUtils {

	private FileCheckerUtils(){}

	/**
	 * Check if there is a file existing in the passed directory whose name begins with the passed filePrefix followed by a dot
	 * @param directoryPath Path of the directory to search in
	 * @param filePrefix prefix of files to search for
	 * @return boolean of the following will be true if there is at least a file beginning with the provided filePrefix. Otherwise, it will be false.
	 * @throws IOException may be thrown for other reasons
	 */
	public static boolean existsFilePrefixOnSystem(String directoryPath, String filePrefix) throws IOException {
		Path dir = Paths.get(directoryPath);
		List<String> matchingFiles = new ArrayList<>();

		// Check if the path is a directory
		if(!Files.isDirectory(dir))	throw new IllegalArgumentException("The path is not a directory: " + directoryPath);

		// Define a pattern to match files
		String pattern = filePrefix + ".*";

		// Open the directory stream and filter files by pattern
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, pattern)) {
			for (Path entry : stream) {
				matchingFiles.add(entry.getFileName().toString());
			}
		}
		return !matchingFiles.isEmpty();
	}
}
