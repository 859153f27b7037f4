/*
 * Read access to a redundancy container's identifier, conditions, read-only flag, box generator
 * and scid flag.
 */
package de.brametor.mailarchive.config;

public interface IRedundancyContainerConfig {
    String getIdentifier();

    ConditionOrConfig getCondition();

    boolean isReadOnly();

    BoxGeneratorConfig getBoxGenerator();

    boolean isScidActive();
}
