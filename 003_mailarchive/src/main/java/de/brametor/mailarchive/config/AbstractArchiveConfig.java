/*
 * Base of archive configs read from XML with Simple XML: parsing fills the annotated public
 * fields, and the getters return them as they are.
 */
package de.brametor.mailarchive.config;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Root;

@Root
public abstract class AbstractArchiveConfig implements IArchiveConfig {

	@Element(name="identifier")
	public String identifier = "";
	/**
	 * Optional, and stays null when the conditions element is absent.
	 */
	@Element(name="conditions",required=false)
	public ConditionOrConfig condition;
	@Element(name="readonly",required=false)
	public boolean readOnly = false;
	/**
	 * Each inline directorywatcher element becomes a DirectoryWatchConfig; the getter hands out
	 * this list itself, not a copy.
	 */
	@ElementListUnion({
		@ElementList(entry="directorywatcher", inline=true, type=DirectoryWatchConfig.class),
	})
	public ArrayList<IDirectoryWatchConfig> services = new ArrayList<IDirectoryWatchConfig>();
	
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
	public ArrayList<IDirectoryWatchConfig> getServices() {
		return services;
	}
}
