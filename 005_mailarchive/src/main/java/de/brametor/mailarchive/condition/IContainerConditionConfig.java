package de.brametor.mailarchive.condition;

import de.brametor.mailarchive.config.IConditionConfig;

import java.util.List;

/**
 * A condition made of several conditions (and, or).
 */
public interface IContainerConditionConfig extends IConditionConfig {

    List<IConditionConfig> getConditions();
}
