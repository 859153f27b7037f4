/*
 * A file-system box generator config that re-declares getBox without adding members.
 */
package de.brametor.mailarchive.config;

public interface ISingleFSBoxGeneratorConfig extends IFSBoxGeneratorConfig {

	@Override
	public IFSBoxConfig getBox();
}
