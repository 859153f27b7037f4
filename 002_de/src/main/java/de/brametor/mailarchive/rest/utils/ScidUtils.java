package de.brametor.mailarchive.rest.utils;

import java.util.regex.Pattern;

public class ScidUtils {

	/**
	 * A SCID names a folder of the repository, so it holds only letters, digits, '-', '_' and '.',
	 * and never "..".
	 */
	private static final Pattern SCID = Pattern.compile("[A-Za-z0-9_.-]*");

	private ScidUtils() {
	}

	public static boolean isScidQueryValid(String scid) {
		return scid != null && SCID.matcher(scid).matches() && !scid.contains("..");
	}
}
