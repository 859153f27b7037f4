package de.brametor.mailarchive.config;

/**
 * Common interface for all IIndexConfig configuration elements.
 */
public interface IIndexConfig {

	// empty doesn't own methods so far
}
