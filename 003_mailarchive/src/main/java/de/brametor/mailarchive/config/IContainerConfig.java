/*
 * Exposes one container's settings: index configuration, identifier, matching condition, read-only
 * flag and scid flag.
 */
package de.brametor.mailarchive.config;

public interface IContainerConfig {

	public abstract IIndexConfig getIndex();

	public abstract String getIdentifier();

	public abstract ConditionOrConfig getCondition();

	public abstract boolean isReadOnly();

	public abstract boolean isScidActive();

}
