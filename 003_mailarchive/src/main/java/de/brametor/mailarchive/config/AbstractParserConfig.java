/*
 * Shared header-name lists for the mail-file parsers that DirectoryWatchConfig selects by element
 * name. Each list is read from its own wrapper element that holds one name entry per header.
 */
package de.brametor.mailarchive.config;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;

public abstract class AbstractParserConfig implements IFileParserConfig {

    @ElementList(name = "senderheaders", entry = "name")
    public List<String> senders;

    @ElementList(name = "recipientheaders", entry = "name")
    public List<String> recipients;

    @ElementList(name = "secretheaders", entry = "name")
    public List<String> secrets;

    /**
     * Optional, unlike the other three lists, and it starts as an empty list rather than null.
     */
    @ElementList(name = "customhash", entry = "name", required = false)
    public List<String> customHashParameters = new ArrayList<String>();

    @Override
    public List<String> getSenders() {
        return senders;
    }

    @Override
    public List<String> getRecipients() {
        return recipients;
    }

    @Override
    public List<String> getCustomHashParameters() {
        return customHashParameters;
    }

    @Override
    public List<String> getSecrets() {
        return secrets;
    }
}
