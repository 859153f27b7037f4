/*
 * One container inside configuredcontainers, holding an identifier, optional OR conditions, a
 * readonly flag, an index read from the luceneindex element, a required boxgenerator and an
 * optional scid flag. It implements both IContainerConfig and ISimpleContainerConfig, and its
 * getters return the parsed fields unchanged.
 */
package de.brametor.mailarchive.config;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementUnion;
import org.simpleframework.xml.Root;

@Root(name = "container")
public class ContainerConfig implements IContainerConfig, ISimpleContainerConfig {

    @Element(name = "identifier")
    public String identifier = "";

    @Element(name = "conditions", required = false)
    public ConditionOrConfig condition;

    @Element(name = "readonly", required = false)
    public boolean readOnly = false;

    /**
     * Required; only luceneindex is accepted, parsed as LuceneIndexConfig and exposed as
     * IIndexConfig.
     */
    @ElementUnion(value = { @Element(name = "luceneindex", type = LuceneIndexConfig.class) })
    public IIndexConfig index;

    @Element(name = "boxgenerator", type = BoxGeneratorConfig.class)
    public BoxGeneratorConfig boxGenerator;

    /**
     * Optional, and false unless the XML sets it.
     */
    @Element(name = "scid", required = false)
    public boolean scidActive = false;

    /**
     * Default constructor
     */
    public ContainerConfig() {
    }

    @Override
    public IIndexConfig getIndex() {
        return index;
    }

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
