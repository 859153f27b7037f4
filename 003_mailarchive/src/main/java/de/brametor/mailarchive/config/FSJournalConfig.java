/*
 * Journal settings with a required rotation attribute, read as the journal element of BoxConfig.
 * Simple uses the no-argument constructor, while the second constructor lets code set the rotation
 * directly.
 */
package de.brametor.mailarchive.config;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Filesystem-Journal Konfiguration
 */
@Root
public class FSJournalConfig implements IFSJournalConfig {

    @Attribute
    private RotationInterval rotation;

    /**
     * Default constructor
     */
    public FSJournalConfig() {
    }

    // Convenience - Konstruktor
    public FSJournalConfig(RotationInterval rotation) {
        this.rotation = rotation;
    }

    @Override
    public RotationInterval getRotation() {
        return rotation;
    }

    public void setRotation(RotationInterval rotation) {
        this.rotation = rotation;
    }
}
