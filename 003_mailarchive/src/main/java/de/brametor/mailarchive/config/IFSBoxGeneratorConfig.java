/*
 * A box generator config that also exposes the file-system box config.
 */
package de.brametor.mailarchive.config;

public interface IFSBoxGeneratorConfig extends IBoxGeneratorConfig {

	public IFSBoxConfig getBox();
}
