/*
 * Settings common to archive configs: identifier, conditions, read-only flag and directory-watch
 * services.
 */
package de.brametor.mailarchive.config;

import java.util.ArrayList;

public interface IArchiveConfig {

	String getIdentifier();

	ConditionOrConfig getCondition();

	boolean isReadOnly();

	ArrayList<IDirectoryWatchConfig> getServices();
}
