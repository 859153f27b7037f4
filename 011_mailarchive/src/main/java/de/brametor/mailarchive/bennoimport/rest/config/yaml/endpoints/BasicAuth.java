package de.brametor.mailarchive.bennoimport.rest.config.yaml.endpoints;

/**
 * Credentials that Basic requests to the archive endpoint must carry.
 */
public class BasicAuth {

    private String username;
    private String password;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
