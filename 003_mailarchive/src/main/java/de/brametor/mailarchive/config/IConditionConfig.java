package de.brametor.mailarchive.config;

/**
 * Jede Bedingung kennt ihren Typ.
 */
public interface IConditionConfig {

    /**
     * Each condition config returns one fixed constant from getType.
     */
    static enum ConditionType {

        MAILADDRESS, OR, ALL, AND, NOT, NONE, MAILDOMAIN;
    }

    ConditionType getType();

}
