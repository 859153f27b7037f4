/*
 * Parsed form of a <redcontainer> element, with the same identifier, conditions, read-only, box
 * generator and scid entries as ContainerConfig but no index element.
 */
package de.brametor.mailarchive.config;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "redcontainer")
public class RedundancyContainerConfig implements IRedundancyContainerConfig {

    /**
     * Only <identifier> and <boxgenerator> are required; the other fields fall back to null or
     * false when absent.
     */
    @Element(name = "identifier")
    public String identifier = "";

    @Element(name = "conditions", required = false)
    public ConditionOrConfig condition;

    @Element(name = "readonly", required = false)
    public boolean readOnly = false;

    @Element(name = "boxgenerator", type = BoxGeneratorConfig.class)
    public BoxGeneratorConfig boxGenerator;

    @Element(name = "scid", required = false)
    public boolean scidActive = false;

    @Override
    public String getIdentifier() {
        return identifier;
    }

    @Override
    public ConditionOrConfig getCondition() {
        return condition;
    }

    @Override
    public boolean isReadOnly() {
        return readOnly;
    }

    @Override
    public BoxGeneratorConfig getBoxGenerator() {
        return boxGenerator;
    }

    @Override
    public boolean isScidActive() {
        return scidActive;
    }
}
