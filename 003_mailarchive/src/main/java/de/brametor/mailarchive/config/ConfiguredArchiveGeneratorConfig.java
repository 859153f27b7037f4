/*
 * Holds the archives read from BennoConfig's configuredarchives element, each an inline archive
 * element parsed as ContainerArchiveConfig, plus an optional default attribute.
 */
package de.brametor.mailarchive.config;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Root;

@Root
public class ConfiguredArchiveGeneratorConfig {

    /**
     * With empty = "none", a null value is written out as "none".
     */
    @Attribute(required = false, empty = "none", name = "default")
    public String defaultArchive = null;

    @ElementListUnion(value = { @ElementList(entry = "archive", inline = true, type = ContainerArchiveConfig.class) })
    public List<ContainerArchiveConfig> archives;

    public List<ContainerArchiveConfig> getArchives() {
        return archives;
    }
}
