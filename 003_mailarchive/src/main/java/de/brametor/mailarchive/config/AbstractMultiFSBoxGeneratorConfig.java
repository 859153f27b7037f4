/*
 * XML base for generator settings whose getBoxGenerator returns an AbstractMultiFSBoxGenerator and
 * which carry one per-box config that the concrete generators receive along with the rest of this
 * object.
 */
package de.brametor.mailarchive.config;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.box.AbstractMultiFSBoxGenerator;
import de.brametor.mailarchive.archive.box.IBoxHolder;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementUnion;
import org.simpleframework.xml.Root;

@Root
public abstract class AbstractMultiFSBoxGeneratorConfig extends AbstractBoxGeneratorConfig{

    /**
     * Covariant override, so callers of the multi-box configs get the AbstractMultiFSBoxGenerator
     * type without casting.
     */
    @Override
    public abstract AbstractMultiFSBoxGenerator getBoxGenerator(IBoxHolder archive, boolean compat) throws ArchiveException;

    /**
     * Simple XML picks the concrete class from the element name when reading, e.g. an fsb64mailbox
     * element is read into an FSB64MailBoxConfig; when writing, the value's class picks the name.
     */
    @ElementUnion({
        @Element(name="fshexbennobox",  type=FSHexBennoBoxConfig.class),
        @Element(name="fshexmailbox",   type=FSHexMailBoxConfig.class),
        @Element(name="fsb64bennobox",  type=FSB64BennoBoxConfig.class),
        @Element(name="fsb64mailbox",   type=FSB64MailBoxConfig.class),
    })
    public AbstractFSBoxConfig boxConfig;
}
