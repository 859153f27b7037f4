/*
 * Root settings object mapped onto the benno element by the Simple XML library. It gathers OCR
 * settings, the archive tree, the management address and port, the REST block and the log
 * configuration path. The archive tree starts at archiveGenerator, whose
 * ConfiguredArchiveGeneratorConfig holds ContainerArchiveConfig entries. Each of those holds a
 * ConfiguredContainersConfig with ContainerConfig entries, which end in BoxGeneratorConfig and
 * BoxConfig.
 */
package de.brametor.mailarchive.config;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementUnion;
import org.simpleframework.xml.Root;

/**
 * Bennos zentrale Konfiguration
 */
@Root(name = "benno")
public class BennoConfig {

    /**
     * Versionsnummer der Konfigurations-Layout.
     * <li> Version 2 ist der Standard (default)
     */
    @Attribute
    private Integer configVersion = 2;

    @Element(name = "ocr", required = false, type = OcrConfig.class)
    public OcrConfig ocrConfig;

    @Element(name = "tesseractPath", required = false)
    public String tesseractPath = "/usr/share/tesseract-ocr/tessdata";

    @Element(name = "language", required = false)
    public String language = "deu";

    /**
     * The defaults 0 and Integer.MAX_VALUE leave the OCR size range open unless the XML sets
     * either bound.
     */
    @Element(name = "maxFileSizeToOcr", required = false)
    public Integer maxFileSizeToOcr = Integer.MAX_VALUE;

    @Element(name = "minFileSizeToOcr", required = false)
    public Integer minFileSizeToOcr = 0;

    /**
     * Only the configuredarchives element is accepted here, and the union is required, so the
     * archive tree has to come from that element.
     */
    @ElementUnion( { @Element(name = "configuredarchives", type = ConfiguredArchiveGeneratorConfig.class) })
    public ConfiguredArchiveGeneratorConfig archiveGenerator;

    @Attribute(name = "address", required = false)
    public String managementAddress = "127.0.0.1";

    @Attribute(name = "management", required = false)
    public int managementPort = 2555;

    /**
     * Declared with the abstract type but always read as ConfiguredBennoRestConfig, which carries
     * the defaults for each REST setting.
     */
    @Element(name = "bennoRest", type = ConfiguredBennoRestConfig.class)
    public AbstractBennoRestConfig bennoRestConfig;

    @Element(name = "log4jconfig", required = false)
    public String logConfig = "/etc/benno/bennocore-log4j.xml";

    /**
     * Default constructor
     */
    public BennoConfig() {
    }

    public ConfiguredArchiveGeneratorConfig getArchiveGenerator() {
        return archiveGenerator;
    }

    public String getManagementAddress() {
        return managementAddress;
    }

    public int getManagementPort() {
        return managementPort;
    }

    public AbstractBennoRestConfig getBennoRestConfig() {
        return bennoRestConfig;
    }

    public String getLogConfig() {
        return logConfig;
    }

    public OcrConfig getOcrConfig() {
        return ocrConfig;
    }

    public Integer getConfigVersion() {
        return configVersion;
    }

    public void setConfigVersion(Integer configVersion) {
        this.configVersion = configVersion;
    }
}
