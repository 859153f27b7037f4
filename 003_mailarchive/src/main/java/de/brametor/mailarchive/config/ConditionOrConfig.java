/*
 * OR node of the condition tree, with the same seven child choices as ConditionAndConfig.
 * ContainerArchiveConfig and ContainerConfig read their conditions element as this class, so their
 * top-level conditions form an OR list.
 */
package de.brametor.mailarchive.config;

import de.brametor.mailarchive.condition.IContainerConditionConfig;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Root;

@Root(name = "or")
public final class ConditionOrConfig implements IContainerConditionConfig {

    /**
     * Declared as List, not as ArrayList as in ConditionAndConfig, so Simple chooses the list
     * implementation when reading; children appear inline without a wrapper element.
     */
    @ElementListUnion({
            @ElementList(entry = "all", inline = true, type = ConditionAllConfig.class),
            @ElementList(entry = "and", inline = true, type = ConditionAndConfig.class),
            @ElementList(entry = "address", inline = true, type = ConditionMailAddressConfig.class),
            @ElementList(entry = "domain", inline = true, type = ConditionMailDomainConfig.class),
            @ElementList(entry = "not", inline = true, type = ConditionNotConfig.class),
            @ElementList(entry = "none", inline = true, type = ConditionNoneConfig.class),
            @ElementList(entry = "or", inline = true, type = ConditionOrConfig.class) })
    public List<IConditionConfig> conditions;

    /**
     * Default constructor
     */
    public ConditionOrConfig() {
    }

    @Override
    public ConditionType getType() {
        return ConditionType.OR;
    }

    @Override
    public List<IConditionConfig> getConditions() {
        return conditions;
    }

}
