/*
 * Holds the inbox endpoint settings parsed from the YAML. Fields keep their initial values when
 * the file omits them: saveWithGWHeader is true, minBackends is 2, and hostnames holds the
 * machine's own canonical host name. secretHeaders, httpClient and storageUrl stay null unless
 * configured.
 */
package de.brametor.mailarchive.bennoimport.rest.config.yaml.endpoints;

import de.brametor.mailarchive.bennoimport.core.config.yaml.httpclient.HttpClient;
import de.brametor.mailarchive.bennoimport.core.config.yaml.storageurl.StorageUrl;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InboxEndpoint {

    private static final Logger LOGGER = LogManager.getLogger(InboxEndpoint.class);

    private List<String> secretHeaders;
    private boolean saveWithGWHeader = true;
    private HttpClient httpClient;
    private StorageUrl storageUrl;
    private int minBackends = 2;
    /**
     * Filled at construction, before any setter runs, so the host lookup happens even when the
     * YAML later replaces the list; the default list built by List.of cannot be modified.
     */
    private List<String> hostnames = getDefaultHostnames();

    public List<String> getSecretHeaders() {
        return secretHeaders;
    }

    public void setSecretHeaders(List<String> secretHeaders) {
        this.secretHeaders = secretHeaders;
    }

    public boolean isSaveWithGWHeader() {
        return saveWithGWHeader;
    }

    public void setSaveWithGWHeader(boolean saveWithGWHeader) {
        this.saveWithGWHeader = saveWithGWHeader;
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }

    public void setHttpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public StorageUrl getStorageUrl() {
        return storageUrl;
    }

    public void setStorageUrl(StorageUrl storageUrl) {
        this.storageUrl = storageUrl;
    }

    public int getMinBackends() {
        return minBackends;
    }

    public void setMinBackends(int minBackends) {
        this.minBackends = minBackends;
    }

    public List<String> getHostnames() {
        return hostnames;
    }

    public void setHostnames(List<String> hostnames) {
        this.hostnames = hostnames;
    }

    private static List<String> getDefaultHostnames() {
        try {
            // getCanonicalHostName may do a reverse lookup, and if it cannot find a name it
            // returns the textual IP address instead of throwing.
            String hostname = InetAddress.getLocalHost().getCanonicalHostName();
            LOGGER.debug("Set hostname to: {}", hostname);
            return List.of(hostname);
        } catch (UnknownHostException e) {
            // Only a failure of getLocalHost reaches here; the list then falls back to the single
            // entry localhost.
            LOGGER.error("Could not get hostname {}. Set localhost as default hostname when config is empty.", e.getMessage());
            return List.of("localhost");
        }
    }
}
