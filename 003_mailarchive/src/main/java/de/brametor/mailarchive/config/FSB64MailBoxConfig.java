/*
 * Box config that constructs FSB64MailBox instances from its settings, for the unnamed box or for
 * a named one.
 */
package de.brametor.mailarchive.config;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.box.AbstractFSBox;
import de.brametor.mailarchive.archive.box.FSB64MailBox;
import de.brametor.mailarchive.archive.box.IBoxHolder;

import org.simpleframework.xml.Root;

@Root
public class FSB64MailBoxConfig extends AbstractFSBoxConfig {

    public static FSB64MailBoxConfig getDefault() {
        return getDefault("/srv/mailarchive/default/box_all");
    }

    /**
     * Sets only the directory and the default file-system journal; dirLength, subdirs and
     * compression keep whatever AbstractFSBoxConfig starts them with, while the other three box
     * configs here set all three explicitly.
     */
    public static FSB64MailBoxConfig getDefault(String dir) {
        FSB64MailBoxConfig box;
        box = new FSB64MailBoxConfig();
        box.directory = dir;
        box.setJournal(FSJournalConfig.getDefault());
        return box;
    }

    @Override
    public FSB64MailBox getBox(IBoxHolder archive, boolean readOnly) throws ArchiveException {
        return new FSB64MailBox(archive, this, readOnly);
    }

    @Override
    public AbstractFSBox getBox(IBoxHolder archive, String name, boolean readOnly) throws ArchiveException {
        return new FSB64MailBox(archive, this, name, readOnly);
    }
}
