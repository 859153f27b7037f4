/*
 * Lists an archive's containers from XML and turns itself into a container generator: each call to
 * getContainerGenerator builds a new ConfiguredContainerGenerator from this config.
 */
package de.brametor.mailarchive.config;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.IArchive;
import de.brametor.mailarchive.archive.container.ConfiguredContainerGenerator;
import de.brametor.mailarchive.archive.container.IContainerGenerator;

import java.io.IOException;
import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Root;

@Root
public class ConfiguredContainerGeneratorConfig extends ContainerGeneratorConfig {

	/**
	 * Each inline simplecontainer element becomes a SimpleContainerConfig; the field has no
	 * initial value.
	 */
	@ElementListUnion({
		@ElementList(entry="simplecontainer",inline=true, type=SimpleContainerConfig.class),
	})
	public ArrayList<AbstractContainerConfig> containers;

	@Override
	public IContainerGenerator getContainerGenerator(Benno main,
			IArchive archive, boolean readonly) throws IOException, ConfigurationException {
		return new ConfiguredContainerGenerator(main, archive, this, readonly);
	}
}
