/*
 * Box config that builds FSHexBennoBox instances; every single-box and multi-box generator default
 * shown uses it, via getDefault, as its box settings.
 */
package de.brametor.mailarchive.config;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.box.AbstractFSBox;
import de.brametor.mailarchive.archive.box.FSHexBennoBox;
import de.brametor.mailarchive.archive.box.IBox;
import de.brametor.mailarchive.archive.box.IBoxHolder;

import org.apache.log4j.Logger;
import org.simpleframework.xml.Root;

@Root
public class FSHexBennoBoxConfig extends AbstractFSBoxConfig {
    private static final Logger LOGGER = Logger.getLogger(FSHexBennoBoxConfig.class);
    
    public static FSHexBennoBoxConfig getDefault() {
        return getDefault("/srv/mailarchive/default/box_all");
    }
    
    /**
     * Preset: the given directory, the default file-system journal, gzip compression, dirLength 2
     * and subdirs 3; the generator defaults pass their root path straight in here.
     */
    public static FSHexBennoBoxConfig getDefault(String dir) {
        FSHexBennoBoxConfig box;
        box = new FSHexBennoBoxConfig();
        box.directory = dir;
        box.setJournal(FSJournalConfig.getDefault());
        box.dirLength = 2;
        box.subdirs = 3;
        box.compression = IBox.CompressionType.gzip;
        return box;
    }

    @Override
    public FSHexBennoBox getBox(IBoxHolder archive, boolean readOnly) throws ArchiveException {
        FSHexBennoBox tmp = null;
        // Only the unnamed variant logs: a construction failure is written as a warning and the
        // same exception is rethrown, so callers still receive it; the named variant below lets it
        // pass without logging.
        try {
            tmp = new FSHexBennoBox(archive, this, readOnly);
        }
        catch (ArchiveException ex) {
            LOGGER.warn("Error fetching box: " + ex);
            throw ex;
        }
        
        return tmp;
    }

    @Override
    public AbstractFSBox getBox(IBoxHolder archive, String name, boolean readOnly) throws ArchiveException {
        return new FSHexBennoBox(archive, this, name,  readOnly);
    }

}
