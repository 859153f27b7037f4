/*
 * Simple XML root configuration for FSB64BennoBox storage. Both getBox overloads build a new
 * FSB64BennoBox bound to this config and the given holder, one with an identifier and one without.
 * getFSBoxType reports B64_BENNO, which lets callers tell config kinds apart.
 */
package de.brametor.mailarchive.config.xml;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.box.AbstractFSBox;
import de.brametor.mailarchive.archive.box.FSB64BennoBox;
import de.brametor.mailarchive.archive.box.IBoxHolder;
import de.brametor.mailarchive.config.AbstractFSBoxConfig;
import de.brametor.mailarchive.config.IFSBoxConfig;

import org.simpleframework.xml.Root;

@Root
public class FSB64BennoBoxConfig extends AbstractFSBoxConfig {

    /**
     * The XML framework needs a no-argument constructor to create the object.
     */
    public FSB64BennoBoxConfig() {
    }

    @Override
    public FSB64BennoBox getBox(IBoxHolder boxHolder, boolean readOnly) throws ArchiveException{
        return new FSB64BennoBox(boxHolder, this, readOnly);
    }

    @Override
    public AbstractFSBox getBox(IBoxHolder boxHolder, String identifier, boolean readOnly) throws ArchiveException {
        return new FSB64BennoBox(boxHolder, this, identifier, readOnly);
    }

    @Override
    public IFSBoxConfig.FSBoxType getFSBoxType() {
        return IFSBoxConfig.FSBoxType.B64_BENNO;
    }

}
