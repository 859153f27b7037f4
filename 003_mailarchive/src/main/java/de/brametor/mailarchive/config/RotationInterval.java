/*
 * Journal rotation intervals, each tied to a lowercase keyword; fromType maps a keyword back to
 * its constant and toString returns the keyword.
 */
package de.brametor.mailarchive.config;

public enum RotationInterval {

	/**
	 * One journal file that is never rotated.
	 */
	SINGLE("single"),
	MINUTELY("minutely"),
	DAILY("daily"),
	WEEKLY("weekly"),
	MONTHLY("monthly"),
	QUARTERLY("quarterly"),
	YEARLY("yearly");
	private final String type;

	private RotationInterval(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public static RotationInterval fromType(String type) {
		for (RotationInterval generatorType : values()) {
			if (generatorType.getType().equals(type)) {
				return generatorType;
			}
		}
		// An unknown or null keyword yields null rather than an exception, so callers must check
		// the result.
		return null;
	}

	@Override
	public String toString() {
		return getType();
	}
}
