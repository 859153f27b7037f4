package de.brametor.mailarchive.rest.utils;

import java.util.Locale;

public class FilenameSuffixChecker {

	private FilenameSuffixChecker() {
	}

	/**
	 * Appends ".suffix" unless the name already ends with it (in any case).
	 */
	public static String ensureSuffix(String fileName, String suffix) {
		if (fileName.toLowerCase(Locale.ROOT).endsWith("." + suffix.toLowerCase(Locale.ROOT))) {
			return fileName;
		}
		return fileName + "." + suffix;
	}
}
