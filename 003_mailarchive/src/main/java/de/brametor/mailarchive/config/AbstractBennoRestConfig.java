/*
 * Base for the REST settings that BennoConfig reads from its bennoRest element;
 * ConfiguredBennoRestConfig supplies the annotated fields and defaults that these four getters
 * return.
 */
package de.brametor.mailarchive.config;

public abstract class AbstractBennoRestConfig {

    /**
     * Default constructor
     */
    public AbstractBennoRestConfig() {
    }

    public String jettyConfig;

    public String sharedSecret;

    public String passwdFile;

    public long indexCacheTTL;
    
    public abstract String getJettyConfig();
    public abstract String getSharedSecret();
    public abstract String getPasswdFile();
    public abstract long getIndexCacheTTL();

}
