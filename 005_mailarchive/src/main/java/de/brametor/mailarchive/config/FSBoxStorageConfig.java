/*
 * Storage settings for a file-system box layout, read from a <storage> element, adding subdirs and
 * dirlength values to BennoStorageConfig.
 */
package de.brametor.mailarchive.config;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "storage")
public class FSBoxStorageConfig extends BennoStorageConfig {

    @SuppressWarnings("unused")
    private static final Logger LOGGER = LogManager.getLogger(FSBoxStorageConfig.class);

    /**
     * Both elements are required in XML, so the initial values 3 and 2 hold only for instances
     * that parsing did not fill or the setters did not change.
     */
    @Element(name = "subdirs")
    private int subdirs = 3;

    @Element(name = "dirlength")
    private int dirLength = 2;

    public int getSubdirs() {
        return subdirs;
    }

    public int getDirLength() {
        return dirLength;
    }

    public void setDirLength(int dirLength) {
        this.dirLength = dirLength;
    }

    public void setSubdirs(int subdirs) {
        this.subdirs = subdirs;
    }
}
