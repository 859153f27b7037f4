package de.brametor.mailarchive.bennoimport.smtp.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.brametor.mailarchive.bennoimport.core.config.yaml.tempfiles.TempFiles;
import de.brametor.mailarchive.bennoimport.smtp.config.restendpoint.RestEndpoint;
import de.brametor.mailarchive.bennoimport.smtp.config.smtp.SMTP;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

/**
 * This class is used as a container class for the smtp and tempfile
 * configuration.
 *
 */
public class Benno {

    /**
     * Container for the SMTP configuration.
     */
    @Valid
    @NotNull
    @JsonProperty(required = true)
    private SMTP smtp;

    /**
     * Container for the {@link TempFiles} configuration.
     */
    @Valid
    @NotNull
    @JsonProperty(required = true)
    private TempFiles tempFiles = null;

    /**
     * Container for the {@link RestEndpoint} configuration.
     */
    private RestEndpoint restEndpoint;

    public RestEndpoint getRestEndpoint() {
        return restEndpoint;
    }

    public void setRestEndpoint(RestEndpoint restUri) {
        this.restEndpoint = restUri;
    }

    public TempFiles getTempFiles() {
        return tempFiles;
    }

    public void setTempFiles(TempFiles tempFiles) {
        this.tempFiles = tempFiles;
    }

    public SMTP getSmtp() {
        return smtp;
    }

    public void setSmtp(SMTP smtp) {
        this.smtp = smtp;
    }
}
