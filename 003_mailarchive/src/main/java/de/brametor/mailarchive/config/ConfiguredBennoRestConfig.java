/*
 * Concrete REST settings read from BennoConfig's bennoRest element. All four elements are optional
 * and fall back to the values set on their fields. The getters read the fields declared here, not
 * the public fields of the same names in AbstractBennoRestConfig.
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

    /**
     * 60 * 5 * 1000 evaluates to 300000.
     */
    @Element(name = "indexCacheTTL", required = false)
    public long indexCacheTTL = (60 * 5 * 1000);


    /**
     * Default constructor
     */
    public ConfiguredBennoRestConfig() {
    }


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
  
}
