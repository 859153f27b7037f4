/*
 * Holds only the rest section; the annotation makes Jackson skip any other keys under import
 * instead of failing.
 */
package de.brametor.mailarchive.importrest.config.yaml;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * POJO for the jackson converter.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Import
{
	private Rest rest;

	public Rest getRest()
	{
		return rest;
	}

	public void setRest(Rest rest)
	{
		this.rest = rest;
	}
}
