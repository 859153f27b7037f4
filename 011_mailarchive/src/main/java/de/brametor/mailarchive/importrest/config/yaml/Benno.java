/*
 * One link in the config chain; Main walks it as getBenno().getImporter().getRest().
 */
package de.brametor.mailarchive.importrest.config.yaml;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * POJO for the jackson converter.
 */
public class Benno
{
	/**
	 * Binds the YAML key import, because import is a reserved word in Java.
	 */
	@JsonProperty("import")
	private Import importer;

	public Import getImporter()
	{
		return importer;
	}

	public void setImporter(Import importer)
	{
		this.importer = importer;
	}
}
