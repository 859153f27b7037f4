/*
 * Bean that Jackson fills from the YAML's REST-server block through its setters; only
 * containerBlacklist and header start with defaults.
 */
package de.brametor.mailarchive.bennoimport.rest.config.yaml.rest;

/**
 * Settings of the REST server itself. hostUri ("http://host" or "https://host") and port have no
 * default; sslKeyStore is only read for an https hostUri.
 */
public class RestServer {

    private String hostUri;
    /**
     * When the YAML leaves port out, the int stays 0.
     */
    private int port;
    private SslKeyStore sslKeyStore;
    /**
     * A YAML list replaces this default list as a whole instead of adding to it.
     */
    private String[] containerBlacklist = {"BennoContainer", "SYSDATA"};
    /**
     * Defaults to the same name as Headers.BENNOGW, "X-BENNO-GW".
     */
    private String header = "X-BENNO-GW";

    public String getHostUri() {
        return hostUri;
    }

    public void setHostUri(String hostUri) {
        this.hostUri = hostUri;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public SslKeyStore getSslKeyStore() {
        return sslKeyStore;
    }

    public void setSslKeyStore(SslKeyStore sslKeyStore) {
        this.sslKeyStore = sslKeyStore;
    }

    public String[] getContainerBlacklist() {
        // Returns the array itself, so changes a caller makes to it change this configuration too.
        return containerBlacklist;
    }

    public void setContainerBlacklist(String[] containerBlacklist) {
        this.containerBlacklist = containerBlacklist;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }
}
