/*
 * Factory contract that turns configuration into an IContainerGenerator for a Benno instance and
 * archive, reporting failures as IOException or ConfigurationException.
 */
package de.brametor.mailarchive.config;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.IArchive;
import de.brametor.mailarchive.archive.container.IContainerGenerator;

import java.io.IOException;

public interface IContainerGeneratorConfig {

	public abstract IContainerGenerator getContainerGenerator(
			Benno benno, IArchive archive, boolean isNew)
			throws IOException, ConfigurationException;
}
