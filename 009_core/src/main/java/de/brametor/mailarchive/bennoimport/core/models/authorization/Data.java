package de.brametor.mailarchive.bennoimport.core.models.authorization;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * It contains the endpoints where the mail and the headers will be sent.
 */
public record Data(@JsonProperty("storageurls") Map<String, String[]> storageUrls, @JsonProperty("mailtype") String mailType) {

    /**
     * Same as storageUrls(); bound from JSON key "storageurls", each key mapping to an array of
     * URLs.
     */
    public Map<String, String[]> getStorageUrls() {
        return storageUrls;
    }

    public String getMailType() {
        return mailType;
    }
}
