/*
 * Base class for the single-box generator config. Simple XML fills box from the XML, and getBox
 * returns that field as read.
 */
package de.brametor.mailarchive.config.xml;

import de.brametor.mailarchive.config.IFSBoxConfig;
import de.brametor.mailarchive.config.ISingleFSBoxGeneratorConfig;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementUnion;
import org.simpleframework.xml.Root;

@Root
public abstract class AbstractSingleBoxGeneratorConfig implements
		ISingleFSBoxGeneratorConfig {

    /**
     * The union names a single tag, so only fshexbennobox maps to an FSHexBennoBoxConfig here.
     */
    @ElementUnion({ @Element(name = "fshexbennobox", type = FSHexBennoBoxConfig.class) })
    public IFSBoxConfig box;

    /** {@inheritDoc} */
    @Override
    public IFSBoxConfig getBox() {
        return box;
    }

}
