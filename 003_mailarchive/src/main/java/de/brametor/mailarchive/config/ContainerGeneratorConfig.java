/*
 * Abstract base for settings that build an IContainerGenerator for a given Benno instance, archive
 * and read-only flag. ConfiguredContainersConfig is the subclass that creates a
 * ConfiguredContainerGenerator.
 */
package de.brametor.mailarchive.config;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.IArchive;
import de.brametor.mailarchive.archive.container.IContainerGenerator;

import java.io.IOException;

import org.simpleframework.xml.Root;

@Root(name = "containergenerator")
public abstract class ContainerGeneratorConfig implements IContainerGeneratorConfig {

    /**
     * Default constructor
     */
    public ContainerGeneratorConfig() {
    }

    @Override
    public abstract IContainerGenerator getContainerGenerator(Benno aBenno, IArchive aArchive, boolean aReadOnly) throws IOException,
            ConfigurationException;
}
