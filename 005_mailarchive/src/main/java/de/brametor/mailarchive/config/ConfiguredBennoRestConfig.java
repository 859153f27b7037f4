/*
 * Simple XML binding of the REST server settings, where each optional child element overrides a
 * field's initial value and each getter returns that field to callers working through
 * AbstractBennoRestConfig.
 */
package de.brametor.mailarchive.config;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class ConfiguredBennoRestConfig extends AbstractBennoRestConfig {

    @Element(name = "jettyConfig", required = false)
    public String jettyConfig = "/etc/benno/jetty.xml";

    @Element(name = "sharedSecret", required = false)
    public String sharedSecret = "secret";

    @Element(name = "passwdFile", required = false)
    public String passwdFile = "/etc/benno/rest.secret";

    @Element(name = "indexCacheTTL", required = false)
    public long indexCacheTTL = 300000l;

    /**
     * Has no initializer, so this stays null when the element is absent and
     * getMultipartConfigWithDefaults falls back to MultipartConfig.withDefaults().
     */
    @Element(name = "multipartConfig", required = false)
    public MultipartConfig multipartConfig;

    @Override
    public String getJettyConfig() {
        return jettyConfig;
    }

    @Override
    public String getSharedSecret() {
        return sharedSecret;
    }

    @Override
    public String getPasswdFile() {
        return passwdFile;
    }

    @Override
    public long getIndexCacheTTL() {
        return indexCacheTTL;
    }

    @Override
    public MultipartConfig getMultipartConfig() {
        return multipartConfig;
    }
}
