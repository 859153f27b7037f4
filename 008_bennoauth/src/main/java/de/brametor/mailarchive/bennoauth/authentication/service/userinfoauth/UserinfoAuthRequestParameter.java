/*
 * Maps each request field to the JSON key that UserinfoAuthCall writes into the body, or looks up
 * in the user-values map.
 */
package de.brametor.mailarchive.bennoauth.authentication.service.userinfoauth;

public enum UserinfoAuthRequestParameter
{
    EXTERNAL_OIDC_TOKEN("external_oidc_token"),
    ADDITIONAL_USER_INFOS("additional_user_infos"),
    USER("user"),
    PASSWORD("password"),
    TYPE("type");

    private final String name;

    UserinfoAuthRequestParameter(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
