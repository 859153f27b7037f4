/*
 * Holds the archive endpoint settings: an inbox path that stays /srv/benno/inbox when the YAML
 * omits it, and basic-auth settings that stay null unless given.
 */
package de.brametor.mailarchive.bennoimport.rest.config.yaml.endpoints;

public class ArchiveEndpoint {

    private String inboxPath = "/srv/benno/inbox";
    private BasicAuth basicAuth;

    public String getInboxPath() {
        return inboxPath;
    }

    public void setInboxPath(String inboxPath) {
        this.inboxPath = inboxPath;
    }

    public BasicAuth getBasicAuth() {
        return basicAuth;
    }

    public void setBasicAuth(BasicAuth basicAuth) {
        this.basicAuth = basicAuth;
    }
}
