package de.brametor.mailarchive.config;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The <multipartConfig> element of the REST configuration: where and how large uploaded parts
 * may be.
 */
@Root(name = "multipartConfig")
public class MultipartConfig {

    @Element(name = "location", required = false)
    public String location = System.getProperty("java.io.tmpdir");

    @Element(name = "maxFileSize", required = false)
    public long maxFileSize = -1L;

    @Element(name = "maxRequestSize", required = false)
    public long maxRequestSize = -1L;

    @Element(name = "fileSizeThreshold", required = false)
    public int fileSizeThreshold = 0;

    public static MultipartConfig withDefaults() {
        return new MultipartConfig();
    }
}
