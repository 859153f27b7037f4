/*
 * Holds one required file attribute.
 */
package de.brametor.mailarchive.config;

import java.io.File;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root
public class FSXmlAuthenticatorConfig {

    @Attribute(required = true, name = "file")
    public File file = null;

    public FSXmlAuthenticatorConfig(@Attribute(required = true, name = "file") File aFile) {
        file = aFile;
    }

    /**
     * Wraps the path in a File; a null path throws NullPointerException from the File constructor.
     */
    public FSXmlAuthenticatorConfig(String aFile) {
        this(new File(aFile));
    }
}
