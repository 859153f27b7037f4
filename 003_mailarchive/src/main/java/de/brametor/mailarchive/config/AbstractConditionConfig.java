/*
 * XML base, mapped to the condition element, for settings that produce an AbstractCondition.
 */
package de.brametor.mailarchive.config;

import de.brametor.mailarchive.condition.AbstractCondition;

import org.simpleframework.xml.Root;

@Root(name = "condition")
public abstract class AbstractConditionConfig {
	public abstract AbstractCondition getCondition();
}
