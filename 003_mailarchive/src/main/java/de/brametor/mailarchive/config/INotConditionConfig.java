/*
 * A condition config that wraps one nested condition config.
 */
package de.brametor.mailarchive.config;

public interface INotConditionConfig extends IConditionConfig {
	public IConditionConfig getCondition();
}
