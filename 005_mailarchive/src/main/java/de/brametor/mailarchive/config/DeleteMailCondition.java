/*
 * Three delete policies for archived mail, with a lenient parser for configuration text.
 */
package de.brametor.mailarchive.config;

public enum DeleteMailCondition {

    ALL,
    ASSIGNED,
    NEVER;

    /**
     * Case-insensitive: "never" gives NEVER, while unknown text such as "none" falls back to ALL;
     * a null argument throws NullPointerException.
     */
    public static DeleteMailCondition fromString(String deleteCondition) {
        DeleteMailCondition actualDeleteConfiguration;
        switch (deleteCondition.toUpperCase()) {
            case "ASSIGNED":
                actualDeleteConfiguration = ASSIGNED;
                break;
            case "NEVER":
                actualDeleteConfiguration = NEVER;
                break;
            case "ALL":
            default:
                actualDeleteConfiguration = ALL;
                break;
        }
        return actualDeleteConfiguration;
    }

}
