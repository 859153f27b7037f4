/*
 * Describes one archive container parsed from a <container> element: identifier, optional
 * conditions, read-only flag, Lucene index settings, box generator and scid flag, served through
 * the two container interfaces it implements.
 */
package de.brametor.mailarchive.config;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementUnion;
import org.simpleframework.xml.Root;

@Root(name = "container")
public class ContainerConfig implements IContainerConfig, ISimpleContainerConfig {

    /**
     * Simple XML creates instances through this no-argument constructor and then fills the
     * annotated fields.
     */
    public ContainerConfig() {
    }

    /**
     * Builds a container description in code, setting every field without parsing.
     */
    public ContainerConfig(String identifier, ConditionOrConfig condition, boolean readOnly, IIndexConfig index, BoxGeneratorConfig boxGenerator, boolean scidActive) {
        this.identifier = identifier;
        this.condition = condition;
        this.readOnly = readOnly;
        this.index = index;
        this.boxGenerator = boxGenerator;
        this.scidActive = scidActive;
    }

    @Element(name = "identifier")
    public String identifier = "";

    @Element(name = "conditions", required = false)
    public ConditionOrConfig condition;

    @Element(name = "readonly", required = false)
    public boolean readOnly = false;

    /**
     * Only a <luceneindex> element is accepted, so after parsing the index is a LuceneIndexConfig;
     * like <identifier> and <boxgenerator>, it is required.
     */
    @ElementUnion({
        @Element(name = "luceneindex", type = LuceneIndexConfig.class)
    })
    public IIndexConfig index;

    @Element(name = "boxgenerator", type = BoxGeneratorConfig.class)
    public BoxGeneratorConfig boxGenerator;

    @Element(name = "scid", required = false)
    public boolean scidActive = false;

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
