/*
 * Reads an archive's container layout from XML, collecting plain <container> entries and optional
 * <redcontainer> entries inline. On request it turns itself into a ConfiguredContainerGenerator.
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
public class ConfiguredContainersConfig extends ContainerGeneratorConfig {

    /**
     * Required, so parsing fails when no <container> entry appears; <redcontainer> entries are
     * optional, and their list stays null when none are given.
     */
    @ElementListUnion({
        @ElementList(entry = "container", inline = true, type = ContainerConfig.class)
    })
    public ArrayList<ContainerConfig> containers;

    @ElementListUnion({
        @ElementList(entry = "redcontainer", inline = true, type = RedundancyContainerConfig.class, required = false)
    })
    public ArrayList<RedundancyContainerConfig> redundancyContainers;

    @Override
    public IContainerGenerator getContainerGenerator(
            Benno benno, IArchive archive, boolean readOnly) throws IOException, ConfigurationException {

        // Passes itself, so the generator reads both container lists directly from this object.
        return new ConfiguredContainerGenerator(benno, archive, this, readOnly);
    }
}
