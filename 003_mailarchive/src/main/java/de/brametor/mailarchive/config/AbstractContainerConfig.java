/*
 * Base of container configs from XML: it holds an identifier, optional conditions and a read-only
 * flag, and leaves the index config to subclasses through getIndex.
 */
package de.brametor.mailarchive.config;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "container")
public abstract class AbstractContainerConfig implements IContainerConfig {

	@Element(name="identifier")
	public String identifier = "";
	@Element(name="conditions",required=false)
	public ConditionOrConfig condition;
	/**
	 * Defaults to false when the readonly element is missing.
	 */
	@Element(name="readonly",required=false)
	public boolean readOnly = false;
	
	@Override
	public abstract IIndexConfig getIndex();
	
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

}
