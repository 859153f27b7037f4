package de.brametor.mailarchive.bennoimport.core.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class StreamUtils {

	private StreamUtils(){}

	/**
	 *
	 * @param inputStream which needs to be converted
	 * @return ByteArrayOutputStream
	 * @throws IOException may be thrown for other reasons
	 */
	public static ByteArrayOutputStream convertToByteArrayOutputStream(InputStream inputStream) throws IOException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// Reads to the end but does not close inputStream. Closing stays with the caller.
		inputStream.transferTo(outputStream);
		return outputStream;
	}

	/**
	 *
	 * @param filePath File to convert
	 * @return a ByteArrayOutputStream prepared with the data from the file provided
	 * @throws IOException may be thrown for other reasons
	 */
	public static ByteArrayOutputStream convertPathToByteArrayOutputStream(Path filePath) throws IOException{
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		// The whole file is held in memory.
		Files.copy(filePath, byteArrayOutputStream);
		return byteArrayOutputStream;
	}
}
