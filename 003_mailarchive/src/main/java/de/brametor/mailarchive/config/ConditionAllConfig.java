/*
 * Content-free condition node for the all element, reporting ConditionType.ALL; and, or and not
 * can nest it.
 */
package de.brametor.mailarchive.config;

import org.simpleframework.xml.Root;

@Root(name = "all")
public final class ConditionAllConfig implements IConditionConfig {

    /**
     * Default constructor
     */
    public ConditionAllConfig() {
    }

    @Override
    public ConditionType getType() {
        return ConditionType.ALL;
    }
}
