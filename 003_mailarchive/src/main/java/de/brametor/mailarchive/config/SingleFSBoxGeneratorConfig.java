/*
 * Settings for a SingleFSBoxGenerator, the end of the default chain that starts at
 * AbstractBoxGeneratorConfig.getDefault and passes through AbstractSingleBoxGeneratorConfig.
 */
package de.brametor.mailarchive.config;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.box.IBoxGenerator;
import de.brametor.mailarchive.archive.box.IBoxHolder;
import de.brametor.mailarchive.archive.box.SingleFSBoxGenerator;

import org.simpleframework.xml.Root;

@Root
public class SingleFSBoxGeneratorConfig extends AbstractSingleBoxGeneratorConfig {

    public static SingleFSBoxGeneratorConfig getDefault() {
        return getDefault("/srv/mailarchive/default/box_all");
    }

    /**
     * Example: getDefault("/data/box") yields a config whose box is an FSHexBennoBoxConfig with
     * directory /data/box, dirLength 2, subdirs 3 and gzip compression.
     */
    public static SingleFSBoxGeneratorConfig getDefault(String repopath) {
        SingleFSBoxGeneratorConfig config = new SingleFSBoxGeneratorConfig();
        
        config.box = FSHexBennoBoxConfig.getDefault(repopath);
        
        return config;
    }
    @Override
    public IBoxGenerator getBoxGenerator(IBoxHolder archive, boolean readonly) throws ArchiveException {
        return new SingleFSBoxGenerator(archive, this, readonly);
    }
    
}
