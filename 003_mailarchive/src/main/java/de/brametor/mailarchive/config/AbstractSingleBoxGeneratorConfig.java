/*
 * XML base for generators that keep a single file-system box config in the box field; its defaults
 * resolve to SingleFSBoxGeneratorConfig with a hex Benno box.
 */
package de.brametor.mailarchive.config;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementUnion;
import org.simpleframework.xml.Root;

@Root
public abstract class AbstractSingleBoxGeneratorConfig extends AbstractBoxGeneratorConfig{

    /**
     * The element name decides which box config class is created when reading, e.g. fshexbennobox
     * gives an FSHexBennoBoxConfig; only these four names are accepted here.
     */
    @ElementUnion({
        @Element(name="fshexbennobox",  type=FSHexBennoBoxConfig.class),
        @Element(name="fshexmailbox",   type=FSHexMailBoxConfig.class),
        @Element(name="fsb64bennobox",  type=FSB64BennoBoxConfig.class),
        @Element(name="fsb64mailbox",   type=FSB64MailBoxConfig.class),
    })
    public AbstractFSBoxConfig box;

    /**
     * The no-argument default falls back to the fixed default box directory.
     */
    public static AbstractSingleBoxGeneratorConfig getDefault() {
        return getDefault("/srv/mailarchive/default/box_all");
    }

    public static AbstractSingleBoxGeneratorConfig getDefault(String repodir) {
        return SingleFSBoxGeneratorConfig.getDefault(repodir);
    }

}
