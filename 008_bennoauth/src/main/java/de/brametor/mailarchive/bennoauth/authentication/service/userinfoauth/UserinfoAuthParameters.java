/*
 * Holds the values of one Userinfo-Auth request: the username, password, token, lowercased type
 * and user-values map. UserinfoAuthCall reads them when it builds the JSON body and the
 * Authorization header.
 */
package de.brametor.mailarchive.bennoauth.authentication.service.userinfoauth;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class UserinfoAuthParameters
{
    private String username;
    private String password;
    private String restToken;
    private String type;
    /**
     * Stays an empty map when the constructor gets null, so getUserValues never returns null and
     * buildRestBody can call isEmpty without a check.
     */
    private Map<String, Object> userValues = new HashMap<>();

    public UserinfoAuthParameters(String username,
                                  String password,
                                  String restToken,
                                  String type,
                                  Map<String, Object> userValues)
    {
        this.username = username;
        this.password = password;
        this.restToken = restToken;
        this.type = type;
        if (userValues != null) {
            this.userValues = userValues;
        }
    }

    public String getUsername()
    {
        return username;
    }

    public String getPassword() { return password; }

    public String getRestToken()
    {
        return restToken;
    }

    public String getType()
    {
        return type;
    }

    public Map<String, Object> getUserValues()
    {
        return userValues;
    }

    /**
     * The password is not part of the string form; the token and the user values are.
     */
    @Override
    public String toString()
    {
        return "UserinfoAuthParameters{" +
                "username='" + username + '\'' +
                ", restToken='" + restToken + '\'' +
                ", type='" + type + '\'' +
                ", userValues=" + userValues +
                '}';
    }

    /**
     * Compares all five fields, including the password; hashCode uses the same five fields so it
     * stays consistent with equals.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserinfoAuthParameters that = (UserinfoAuthParameters) o;
        return Objects.equals(username, that.username)
                && Objects.equals(password, that.password)
                && Objects.equals(restToken, that.restToken)
                && Objects.equals(type, that.type) && Objects.equals(userValues, that.userValues);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(username, password, restToken, type, userValues);
    }
}
