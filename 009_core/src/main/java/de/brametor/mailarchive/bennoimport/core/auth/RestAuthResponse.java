/*
 * Holds the outcome of one successful request, pairing a header map with the Jetty response, and
 * can turn the response body into a typed object by parsing it as YAML.
 */
package de.brametor.mailarchive.bennoimport.core.auth;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.brametor.mailarchive.bennoimport.core.utils.ParseYamlUtils;

import java.util.Map;

import org.eclipse.jetty.client.api.ContentResponse;

public class RestAuthResponse {

    /**
     * RestCall fills this with the headers that were sent, not the response headers; those are
     * read from contentResponse.
     */
    private Map<String, String> headers;
    private ContentResponse contentResponse;

    public RestAuthResponse(Map<String, String> headers, ContentResponse contentResponse) {
        this.headers = headers;
        this.contentResponse = contentResponse;
    }

    public ContentResponse getContentResponse() {
        return contentResponse;
    }

    /**
     * Reads the whole body as a string and hands it to ParseYamlUtils; a body that does not map
     * onto responseClass surfaces as JsonProcessingException.
     */
    public <T> T getParsedContentResponse(Class<T> responseClass) throws JsonProcessingException {
        return parseContentResponse(contentResponse.getContentAsString(), responseClass);
    }

    public void setContentResponse(ContentResponse contentResponse) {
        this.contentResponse = contentResponse;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> header) {
        this.headers = header;
    }

    private <T> T parseContentResponse(String yamlContent, Class<T> responseClass) throws JsonProcessingException {
        return ParseYamlUtils.parseYamlContent(yamlContent, responseClass);
    }
}
