/*
 * Binds the fshexbennobox XML element and turns it into FSHexBennoBox instances, passing itself to
 * each box as that box's configuration. The two-argument getBox logs a warning before rethrowing a
 * construction failure. The identifier variant lets such exceptions pass without a log entry.
 * getFSBoxType reports HEX_BENNO, so callers can tell which box kind this config produces.
 */
package de.brametor.mailarchive.config.xml;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.box.AbstractFSBox;
import de.brametor.mailarchive.archive.box.FSHexBennoBox;
import de.brametor.mailarchive.archive.box.IBoxHolder;
import de.brametor.mailarchive.config.AbstractFSBoxConfig;
import de.brametor.mailarchive.config.IFSBoxConfig;

import org.apache.log4j.Logger;
import org.simpleframework.xml.Root;

@Root
public class FSHexBennoBoxConfig extends AbstractFSBoxConfig {

    private final static Logger LOGGER = Logger.getLogger(FSHexBennoBoxConfig.class);

    /** Default constructor used from simpleframework xml-serialization. */
    public FSHexBennoBoxConfig() {
    }

    /** {@inheritDoc} */
    @Override
    public FSHexBennoBox getBox(final IBoxHolder boxHolder, final boolean readOnly)  throws ArchiveException {
        FSHexBennoBox box = null;
        try {
            // Each call constructs a new FSHexBennoBox; this config keeps no reference to it.
            box = new FSHexBennoBox(boxHolder, this, readOnly);
        } catch (final ArchiveException ex) {
            LOGGER.warn("Error fetching box: " + ex);
            throw ex;
        }

        return box;
    }

    /** {@inheritDoc} */
    @Override
    public AbstractFSBox getBox(final IBoxHolder archive, final String identifier, final boolean readOnly) throws ArchiveException {
        // The identifier and readOnly go straight into the constructor, and a fresh box is built
        // on every call.
        return new FSHexBennoBox(archive, this, identifier, readOnly);
    }

    /** {@inheritDoc} */
    @Override
    public IFSBoxConfig.FSBoxType getFSBoxType() {
        return IFSBoxConfig.FSBoxType.HEX_BENNO;
    }
}
