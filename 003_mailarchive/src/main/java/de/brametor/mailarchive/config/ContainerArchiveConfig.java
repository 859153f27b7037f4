/*
 * One archive entry under configuredarchives. It holds a required identifier, an optional
 * conditions element read as ConditionOrConfig, a readonly flag, its containers through
 * containergenerator and a list of directory watchers as services.
 */
package de.brametor.mailarchive.config;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.ElementUnion;
import org.simpleframework.xml.Root;

@Root
public class ContainerArchiveConfig {

    @ElementUnion(value = { @Element(name = "configuredcontainers", type = ConfiguredContainersConfig.class) })
    public ConfiguredContainersConfig containergenerator;

    /**
     * Required in XML, so the empty-string default applies only to objects built in code.
     */
    @Element(name = "identifier")
    public String identifier = "";

    @Element(name = "conditions", required = false)
    public ConditionOrConfig condition;

    @Element(name = "readonly", required = false)
    public boolean readOnly = false;

    /**
     * Starts as an empty list, and each inline directorywatcher element adds a
     * DirectoryWatchConfig. getServices returns this list itself, not a copy.
     */
    @ElementListUnion(value = { @ElementList(entry = "directorywatcher", inline = true, type = DirectoryWatchConfig.class) })
    public ArrayList<DirectoryWatchConfig> services = new ArrayList<DirectoryWatchConfig>();

    /**
     * Default constructor
     */
    public ContainerArchiveConfig() {
    }

    public ConfiguredContainersConfig getContainerGenerator() {
        return containergenerator;
    }

    public String getIdentifier() {
        return identifier;
    }

    public ConditionOrConfig getCondition() {
        return condition;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public List<DirectoryWatchConfig> getServices() {
        return services;
    }
}
