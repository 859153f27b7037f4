/*
 * Base class for the period-based box generator configs. Simple XML fills boxConfig from the XML,
 * and getBox returns it as read.
 */
package de.brametor.mailarchive.config.xml;

import de.brametor.mailarchive.config.IFSBoxConfig;
import de.brametor.mailarchive.config.IFSBoxGeneratorConfig;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementUnion;
import org.simpleframework.xml.Root;

@Root
public abstract class AbstractMultiFSBoxGeneratorConfig implements
    IFSBoxGeneratorConfig {

    /**
     * The union lists one tag, so fshexbennobox is the only element that fills this field, as an
     * FSHexBennoBoxConfig.
     */
    @ElementUnion({ @Element(name = "fshexbennobox", type = FSHexBennoBoxConfig.class) })
    public IFSBoxConfig boxConfig;

    /** {@inheritDoc} */
    @Override
    public IFSBoxConfig getBox() {
        return boxConfig;
    }

}
