/*
 * An archive config that also supplies its configured container generator settings.
 */
package de.brametor.mailarchive.config;

public interface IContainerArchiveConfig extends IArchiveConfig {
	public ConfiguredContainerGeneratorConfig getContainergenerator();
}
