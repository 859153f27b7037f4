/*
 * Abstract base for box storage settings with a required driver attribute; FSBoxStorageConfig
 * extends it, and BoxConfig hands its storage element to BoxStorageEngine for conversion.
 */
package de.brametor.mailarchive.config;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Konfiguration fuer einen Storage-Driver und seine Parameter
 */
@Root(name = "storage")
public abstract class BennoStorageConfig {
    @Attribute
    private String driver;

    /**
     * Default constructor
     */
    public BennoStorageConfig() {
    }

    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }
}
