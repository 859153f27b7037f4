/*
 * Settings for one box, read either from a box element or as the boxtemplate element of
 * BoxGeneratorConfig. The journal and storage elements are required. Storage path, id, compression
 * and encryption are optional, with the defaults set on their fields. The setters let code change
 * a BoxConfig after it has been read.
 */
package de.brametor.mailarchive.config;

import de.brametor.mailarchive.archive.box.IBox;
import de.brametor.mailarchive.archive.storage.BoxStorageEngine;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

/**
 * Konfiguration fuer eine Box.
 */
@Root(name = "box")
public class BoxConfig {

    @Element(name = "journal", type = FSJournalConfig.class)
    private FSJournalConfig journal;

    /**
     * BennoStorageConfig is abstract and cannot be built directly, so reading and writing this
     * element goes through BoxStorageEngine as the converter.
     */
    @Element(name = "storage")
    @Convert(value = BoxStorageEngine.class)
    private BennoStorageConfig boxStorageConfig;

    /**
     * Defaults to the literal string "none", not null.
     */
    @Element(name = "storagepath", required = false)
    private String storagepath = "none";

    /**
     * Optional; it stays null unless the XML or setIdentifier sets it.
     */
    @Element(name = "id", required = false)
    private String identifier;

    /**
     * Defaults to the none constant of IBox.CompressionType.
     */
    @Element(name = "compression", required = false)
    private IBox.CompressionType compression = IBox.CompressionType.none;

    @Element(name = "encryption", required = false)
    private BoxEncryption encryption;

    /**
     * Default constructor
     */
    public BoxConfig() {
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public IBox.CompressionType getCompression() {
        return compression;
    }

    public String getStoragePath() {
        return storagepath;
    }

    public FSJournalConfig getJournalConfig() {
        return journal;
    }

    public void setCompression(IBox.CompressionType compression) {
        this.compression = compression;
    }

    public void setJournalConfig(FSJournalConfig journal) {
        this.journal = journal;
    }

    public void setBoxStorageConfig(BennoStorageConfig boxStorageConfig) {
        this.boxStorageConfig = boxStorageConfig;
    }

    public BoxEncryption getEncryption() {
        return encryption;
    }

    public void setEncryption(BoxEncryption encryption) {
        this.encryption = encryption;
    }

    public void setStoragePath(String storagepath) {
        this.storagepath = storagepath;
    }

    public BennoStorageConfig getBoxStorageConfig() {
        return boxStorageConfig;
    }

}
