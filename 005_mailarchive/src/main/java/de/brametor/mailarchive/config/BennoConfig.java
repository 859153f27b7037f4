/*
 * Root object of the XML configuration that Simple XML parses from a <benno> element. Attributes
 * and child elements fill the public fields, and any optional entry that is absent leaves its
 * field at the initializer. It collects OCR and Tesseract settings, the admin password file,
 * delete permission, the management address and port, the archive generator, the REST settings and
 * the log4j path, and hands them out through getters.
 */
package de.brametor.mailarchive.config;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementUnion;
import org.simpleframework.xml.Root;

@Root(name = "benno")
public class BennoConfig {

    /**
     * A required attribute, so parsing fails when it is absent; the initial value 2 applies to
     * instances built in code.
     */
    @Attribute
    private Integer configVersion = 2;

    @Element(name = "ocr", type = OcrConfig.class, required = false)
    public OcrConfig ocrConfig;

    @Element(name = "tesseractPath", required = false)
    public String tesseractPath = "/usr/share/tesseract-ocr/tessdata";

    @Element(name = "language", required = false)
    public String language = "deu";

    @Element(name = "maxFileSizeToOcr", required = false)
    public Integer maxFileSizeToOcr = Integer.MAX_VALUE;

    /*
     * This property configures the source containing the Benno admin password.
     */
    @Attribute(name = "passwordFile", required = false)
    public String passwordFile = "/etc/benno/archive.secret";

    @Attribute(name = "deletePermission", required = false)
    public boolean deletePermission = false;

    /**
     * The union lists only <configuredarchives>, so that is the single accepted element; it is
     * required, and the result is typed ConfiguredArchiveGeneratorConfig.
     */
    @ElementUnion({
        @Element(name = "configuredarchives", type = ConfiguredArchiveGeneratorConfig.class)
    })
    public ConfiguredArchiveGeneratorConfig archiveGenerator;

    @Attribute(name = "address", required = false)
    public String managementAddress = "127.0.0.1";

    @Attribute(name = "management", required = false)
    public int managementPort = 2555;

    /**
     * Required; the declared abstract type is filled with a ConfiguredBennoRestConfig instance
     * read from the <bennoRest> element.
     */
    @Element(name = "bennoRest", type = ConfiguredBennoRestConfig.class)
    public AbstractBennoRestConfig bennoRestConfig;

    @Element(name = "log4jconfig", required = false)
    public String logConfig = "/etc/benno/bennocore-log4j.xml";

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
        return this.configVersion;
    }

    public void setConfigVersion(Integer configVersion) {
        this.configVersion = configVersion;
    }

    /**
     * Despite its name, this returns the configured password file.
     *
     * @return the password file path
     */
    public String setPasswordFile() {
        return passwordFile;
    }

    public String getPasswordFile() {
        return passwordFile;
    }

    public boolean isDeletePermission() {
        return deletePermission;
    }

    public void setDeletePermission(boolean deletePermission) {
        this.deletePermission = deletePermission;
    }
}
