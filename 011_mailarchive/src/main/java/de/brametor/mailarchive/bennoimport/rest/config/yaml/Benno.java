/*
 * Holds the benno section of the YAML configuration as plain getter/setter properties that the
 * parser fills in: REST server, JWT, archive and inbox endpoint settings, a wait time and
 * temp-file settings. Only tempFiles carries validation constraints, and the other sections stay
 * null when the file omits them.
 */
package de.brametor.mailarchive.bennoimport.rest.config.yaml;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.brametor.mailarchive.bennoimport.core.config.yaml.Jwt;
import de.brametor.mailarchive.bennoimport.core.config.yaml.tempfiles.TempFiles;
import de.brametor.mailarchive.bennoimport.rest.config.yaml.endpoints.ArchiveEndpoint;
import de.brametor.mailarchive.bennoimport.rest.config.yaml.endpoints.InboxEndpoint;
import de.brametor.mailarchive.bennoimport.rest.config.yaml.rest.RestServer;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

public class Benno {

    private RestServer restServer;
    private Jwt jwt;
    private ArchiveEndpoint archiveEndpoint;
    private InboxEndpoint inboxEndpoint;
    /**
     * Keeps 1 when the YAML has no waitTime entry; a zero or negative value is stored as given.
     */
    private int waitTime = 1;

    @Valid
    @NotNull
    @JsonProperty(required = true)
    private TempFiles tempFiles;

    public Jwt getJwt() {
        return jwt;
    }

    public void setJwt(Jwt jwt) {
        this.jwt = jwt;
    }

    public ArchiveEndpoint getArchiveEndpoint() {
        return archiveEndpoint;
    }

    public void setArchiveEndpoint(ArchiveEndpoint inboxEndpoint) {
        this.archiveEndpoint = inboxEndpoint;
    }

    public InboxEndpoint getInboxEndpoint() {
        return inboxEndpoint;
    }

    public void setInboxEndpoint(InboxEndpoint inboxEndpoint) {
        this.inboxEndpoint = inboxEndpoint;
    }

    public RestServer getRestServer() {
        return restServer;
    }

    public void setRestServer(RestServer restServer) {
        this.restServer = restServer;
    }

	public int getWaitTime() {
		return waitTime;
	}

	public void setWaitTime(int waitTime) {
		this.waitTime = waitTime;
	}

	public TempFiles getTempFiles() {
		return tempFiles;
	}

	public void setTempFiles(TempFiles tempFiles) {
		this.tempFiles = tempFiles;
	}
}
