package de.brametor.mailarchive.bennoimport.core.models.authorization;

/**
* Summary of the authorization response, containing main data.
 */
public record AuthorizationResponse(String status, Data data, String info) {
    /**
     * Same values as the record accessors status(), data() and info().
     */
    public String getStatus() {
        return status;
    }

    public Data getData() {
        return data;
    }

    public String getInfo() {
        return info;
    }
}
