/*
 * Box config that constructs FSHexMailBox instances from its settings, either for the unnamed box
 * or for a named one.
 */
package de.brametor.mailarchive.config;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.box.AbstractFSBox;
import de.brametor.mailarchive.archive.box.FSHexMailBox;
import de.brametor.mailarchive.archive.box.IBox;
import de.brametor.mailarchive.archive.box.IBoxHolder;

import org.simpleframework.xml.Root;

@Root
public class FSHexMailBoxConfig extends AbstractFSBoxConfig {
    
    /**
     * Falls back to the fixed default box directory.
     */
    public static FSHexMailBoxConfig getDefault() {
        return getDefault("/srv/mailarchive/default/box_all");
    }
    
    /**
     * Same preset as FSHexBennoBoxConfig, namely dirLength 2, subdirs 3, gzip and the default
     * file-system journal, only under the box type FSHexMailBox.
     */
    public static FSHexMailBoxConfig getDefault(String dir) {
        FSHexMailBoxConfig box;
        box = new FSHexMailBoxConfig();
        box.directory = dir;
        box.setJournal(FSJournalConfig.getDefault());
        box.dirLength = 2;
        box.subdirs = 3;
        box.compression = IBox.CompressionType.gzip;
        return box;
    }

    @Override
    public FSHexMailBox getBox(IBoxHolder archive, boolean readOnly) throws ArchiveException {
        return new FSHexMailBox(archive, this, readOnly);
    }

    @Override
    public AbstractFSBox getBox(IBoxHolder archive, String name, boolean readOnly) throws ArchiveException {
        return new FSHexMailBox(archive, this, name, readOnly);
    }
    
}
