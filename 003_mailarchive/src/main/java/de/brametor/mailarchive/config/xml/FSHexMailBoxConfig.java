/*
 * Simple XML root configuration for FSHexMailBox storage. Both getBox overloads build a new
 * FSHexMailBox bound to this config and the given holder, one with an identifier and one without.
 * getFSBoxType reports HEX_MAILBOX, which lets callers tell config kinds apart.
 */
package de.brametor.mailarchive.config.xml;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.box.AbstractFSBox;
import de.brametor.mailarchive.archive.box.FSHexMailBox;
import de.brametor.mailarchive.archive.box.IBoxHolder;
import de.brametor.mailarchive.config.AbstractFSBoxConfig;
import de.brametor.mailarchive.config.IFSBoxConfig;

import org.simpleframework.xml.Root;

@Root
public class FSHexMailBoxConfig extends AbstractFSBoxConfig {

    /**
     * The XML framework needs a no-argument constructor to create the object.
     */
    public FSHexMailBoxConfig() {
    }

    
    @Override
    public FSHexMailBox getBox(IBoxHolder boxHolder, boolean readOnly) throws ArchiveException{
        return new FSHexMailBox(boxHolder, this, readOnly);
    }


    @Override
    public AbstractFSBox getBox(IBoxHolder boxHolder, String identifier, boolean readOnly) throws ArchiveException {
        return new FSHexMailBox(boxHolder, this, identifier, readOnly);
    }

    @Override
    public IFSBoxConfig.FSBoxType getFSBoxType() {
        return IFSBoxConfig.FSBoxType.HEX_MAILBOX;
    }

}
