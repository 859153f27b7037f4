package de.brametor.mailarchive.config;

/**
 * Settings for journal files kept on the file system.
 */
public interface IFSJournalConfig {

	/**
	 * Returns the interval in which the journal files are rotated.
	 * @return The interval in which the journal files are rotated.
	 */
	RotationInterval getRotation();
}
