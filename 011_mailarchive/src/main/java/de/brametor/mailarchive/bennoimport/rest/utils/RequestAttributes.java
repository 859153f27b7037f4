package de.brametor.mailarchive.bennoimport.rest.utils;

/**
 * Names of the request attributes the inbox filter hands on to the inbox servlet.
 */
public enum RequestAttributes {
    AUTHORIZATION("Authorization"),
    HEADERS("headers"),
    IMPORTID("importid"),
    BASE_URI("baseUri");

    private final String value;

    RequestAttributes(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
