/*
 * Content-free condition node for the none element, reporting ConditionType.NONE; and, or and not
 * can nest it.
 */
package de.brametor.mailarchive.config;

import org.simpleframework.xml.Root;

@Root(name = "none")
public class ConditionNoneConfig implements IConditionConfig {

    /**
     * Default constructor
     */
    public ConditionNoneConfig() {
    }

    @Override
    public ConditionType getType() {
        return ConditionType.NONE;
    }
}
