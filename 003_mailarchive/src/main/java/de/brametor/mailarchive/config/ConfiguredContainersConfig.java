/*
 * Container list read from ContainerArchiveConfig's configuredcontainers element, with each inline
 * container element parsed as ContainerConfig.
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

/**
 * Legt fest, welche Container Bennos Archiv verwaltet.
 */
@Root
public class ConfiguredContainersConfig extends ContainerGeneratorConfig {

    @ElementListUnion(value = { @ElementList(entry = "container", inline = true, type = ContainerConfig.class) })
    public ArrayList<ContainerConfig> containers;

    /**
     * Default constructor
     */
    public ConfiguredContainersConfig() {
    }

    /**
     * Builds a new ConfiguredContainerGenerator on every call, passing the Benno instance, the
     * archive, the read-only flag and this config, so the generator receives the containers list
     * read here.
     */
    @Override
    public IContainerGenerator getContainerGenerator(Benno aBenno, IArchive aArchive, boolean aReadOnly) throws IOException,
            ConfigurationException {
        return new ConfiguredContainerGenerator(aBenno, aArchive, this, aReadOnly);
    }
}
