/*
 * NOT node of the condition tree, wrapping one child condition that is read from the not element
 * and returned by getCondition.
 */
package de.brametor.mailarchive.config;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementUnion;
import org.simpleframework.xml.Root;

@Root(name = "not")
public final class ConditionNotConfig implements IConditionConfig {

    /**
     * The child's element name picks its class from the same seven choices that the and and or
     * lists offer. The union is required, so a not element needs a child, and not may nest inside
     * not.
     */
    @ElementUnion(value = {
            @Element(name = "all", type = ConditionAllConfig.class),
            @Element(name = "and", type = ConditionAndConfig.class),
            @Element(name = "address", type = ConditionMailAddressConfig.class),
            @Element(name = "domain", type = ConditionMailDomainConfig.class),
            @Element(name = "not", type = ConditionNotConfig.class),
            @Element(name = "none", type = ConditionNoneConfig.class),
            @Element(name = "or", type = ConditionOrConfig.class) })
    public IConditionConfig condition;

    /**
     * Default constructor
     */
    public ConditionNotConfig() {
    }

    public IConditionConfig getCondition() {
        return condition;
    }

    @Override
    public ConditionType getType() {
        return ConditionType.NOT;
    }
}
