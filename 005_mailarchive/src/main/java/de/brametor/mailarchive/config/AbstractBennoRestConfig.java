/*
 * Base type for REST server settings: subclasses supply every value through the abstract getters,
 * and getMultipartConfigWithDefaults returns MultipartConfig.withDefaults() whenever the subclass
 * yields null.
 */
package de.brametor.mailarchive.config;

public abstract class AbstractBennoRestConfig {
    public String jettyConfig;
    public String sharedSecret;
    public String passwdFile;
    public long indexCacheTTL;
    public MultipartConfig multipartConfig;

    public abstract String getJettyConfig();
    public abstract String getSharedSecret();
    public abstract String getPasswdFile();
    public abstract long getIndexCacheTTL();
    public abstract MultipartConfig getMultipartConfig();

    public MultipartConfig getMultipartConfigWithDefaults() {
        MultipartConfig config = getMultipartConfig();
        return config != null ? config : MultipartConfig.withDefaults();
    }
}
