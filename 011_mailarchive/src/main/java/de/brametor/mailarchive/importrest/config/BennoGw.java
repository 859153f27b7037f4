/*
 * Carries one string-to-string map that Jackson fills under the property bennoGwHeader; it stays
 * null until set.
 */
package de.brametor.mailarchive.importrest.config;

import java.util.Map;

/**
 * POJO for the jackson converter.
 */
public class BennoGw
{
	private Map<String, String> bennoGwHeader;

	public Map<String, String> getBennoGwHeader()
	{
		return bennoGwHeader;
	}

	public void setBennoGwHeader(Map<String, String> bennoGwHeader)
	{
		this.bennoGwHeader = bennoGwHeader;
	}
}
