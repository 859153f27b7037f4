/*
 * Pairs a map of string keys to string arrays with a single info string; both stay null until
 * Jackson calls the setters.
 */
package de.brametor.mailarchive.importrest.config.authorization;

import java.util.Map;

/**
 * POJO for the jackson converter.
 */
public class Data
{
	/**
	 * Each key maps to a whole array, so one key can hold several entries.
	 */
	private Map<String, String[]> storageurls;
	private String info;

	public Map<String, String[]> getStorageurls()
	{
		return storageurls;
	}

	public void setStorageurls(Map<String, String[]> storageurls)
	{
		this.storageurls = storageurls;
	}

	public String getInfo()
	{
		return info;
	}

	public void setInfo(String info)
	{
		this.info = info;
	}
}
