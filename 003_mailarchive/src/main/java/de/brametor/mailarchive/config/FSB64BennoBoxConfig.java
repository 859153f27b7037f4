/*
 * Box config whose two getBox methods construct an FSB64BennoBox from these settings, either
 * unnamed or with an explicit name; getDefault fills in a preset layout.
 */
package de.brametor.mailarchive.config;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.box.AbstractFSBox;
import de.brametor.mailarchive.archive.box.FSB64BennoBox;
import de.brametor.mailarchive.archive.box.IBox;
import de.brametor.mailarchive.archive.box.IBoxHolder;

import org.simpleframework.xml.Root;

@Root
public class FSB64BennoBoxConfig extends AbstractFSBoxConfig {

    public static FSB64BennoBoxConfig getDefault() {
        return getDefault("/srv/mailarchive/default/box_all");
    }

    /**
     * Preset: the given directory, the default file-system journal, gzip compression, dirLength 1
     * and subdirs 3, whereas both hex box configs use dirLength 2.
     */
    public static FSB64BennoBoxConfig getDefault(String dir) {
        FSB64BennoBoxConfig box;
        box = new FSB64BennoBoxConfig();
        box.directory = dir;
        box.setJournal(FSJournalConfig.getDefault());
        box.dirLength = 1;
        box.subdirs = 3;
        box.compression = IBox.CompressionType.gzip;
        return box;
    }

    @Override
    public FSB64BennoBox getBox(IBoxHolder archive, boolean readOnly) throws ArchiveException {
        // The box receives this config object itself rather than single values, together with the
        // holder and the readOnly flag.
        return new FSB64BennoBox(archive, this, readOnly);
    }

    @Override
    public AbstractFSBox getBox(IBoxHolder archive, String name, boolean readOnly) throws ArchiveException {
        return new FSB64BennoBox(archive, this, name, readOnly);
    }
}
