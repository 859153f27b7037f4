/*
 * Maps the parser XML element to the header-name lists used for mail file parsing and reports
 * MAILFILE as its type. The getters return the stored lists themselves.
 */
package de.brametor.mailarchive.config.xml;

import de.brametor.mailarchive.config.IFileParserConfig;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "parser")
public class MailfileParserConfig implements IFileParserConfig {

    /**
     * This list is required by default, so a parser element without senderheaders fails to load.
     * The same holds for recipientheaders and secretheaders.
     */
    @ElementList(name = "senderheaders", entry = "name")
    public List<String> senders;

    @ElementList(name = "recipientheaders", entry = "name")
    public List<String> recipients;

    @ElementList(name = "secretheaders", entry = "name")
    public List<String> secrets;

    /**
     * This element is optional. When customhash is absent the initializer's empty list stays, so
     * the getter returns an empty list rather than null.
     */
    @ElementList(name = "customhash", entry = "name", required = false)
    public List<String> customHashParameters = new ArrayList<>();

    /** {@inheritDoc} */
    @Override
    public List<String> getSenders() {
        return senders;
    }

    /** {@inheritDoc} */
    @Override
    public List<String> getRecipients() {
        return recipients;
    }

    /** {@inheritDoc} */
    @Override
    public List<String> getSecrets() {
        return secrets;
    }

    /** {@inheritDoc} */
    @Override
    public List<String> getCustomHashParameters() {
        return customHashParameters;
    }

    /** {@inheritDoc} */
    @Override
    public IFileParserConfig.FileParserType getType() {
        return IFileParserConfig.FileParserType.MAILFILE;
    }
}
