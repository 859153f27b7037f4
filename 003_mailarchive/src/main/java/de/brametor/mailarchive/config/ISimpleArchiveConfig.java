/*
 * An archive config with its own index and box generator configs.
 */
package de.brametor.mailarchive.config;

public interface ISimpleArchiveConfig extends IArchiveConfig {

	public IIndexConfig getIndex();

	public IBoxGeneratorConfig getBoxGenerator();
}
