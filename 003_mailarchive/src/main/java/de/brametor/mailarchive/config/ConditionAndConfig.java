/*
 * AND node of the condition tree. Its children are read from the and element and handed to
 * IContainerConditionConfig users through getConditions, while getType reports ConditionType.AND.
 */
package de.brametor.mailarchive.config;

import de.brametor.mailarchive.condition.IContainerConditionConfig;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Root;

@Root(name = "and")
public final class ConditionAndConfig implements IContainerConditionConfig {

    /**
     * Inline entries put child conditions directly inside the and element, without a wrapper. Each
     * element name picks the class: an and holding an address and a not element yields a two-entry
     * list of ConditionMailAddressConfig and ConditionNotConfig. Nesting and or or here builds
     * deeper trees.
     */
    @ElementListUnion(value = {
            @ElementList(entry = "all", inline = true, type = ConditionAllConfig.class),
            @ElementList(entry = "and", inline = true, type = ConditionAndConfig.class),
            @ElementList(entry = "address", inline = true, type = ConditionMailAddressConfig.class),
            @ElementList(entry = "domain", inline = true, type = ConditionMailDomainConfig.class),
            @ElementList(entry = "not", inline = true, type = ConditionNotConfig.class),
            @ElementList(entry = "none", inline = true, type = ConditionNoneConfig.class),
            @ElementList(entry = "or", inline = true, type = ConditionOrConfig.class) })
    public ArrayList<IConditionConfig> conditions;

    /**
     * Default constructor
     */
    public ConditionAndConfig() {
    }

    @Override
    public ConditionType getType() {
        return ConditionType.AND;
    }

    @Override
    public List<IConditionConfig> getConditions() {
        return conditions;
    }
}
