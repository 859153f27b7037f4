/*
 * Describes how a container creates boxes: a required rotation attribute, a required directory
 * element and a required boxtemplate element read as a BoxConfig. ContainerConfig reads this class
 * from its boxgenerator element.
 */
package de.brametor.mailarchive.config;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class BoxGeneratorConfig {

    @Attribute(name = "rotation")
    private RotationInterval rotation;

    /**
     * Public, unlike the other fields, and also returned by getBoxConfigTemplate.
     */
    @Element(name = "boxtemplate", type = BoxConfig.class)
    public BoxConfig boxConfigTemplate;

    @Element(name = "directory")
    private String directory;

    /**
     * Default constructor
     */
    public BoxGeneratorConfig() {
    }

    public BoxConfig getBoxConfigTemplate() {
        return boxConfigTemplate;
    }

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public RotationInterval getRotation() {
        return rotation;
    }

    public void setRotation(RotationInterval rotation) {
        this.rotation = rotation;
    }
}
