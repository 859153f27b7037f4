/*
 * Settings for a YearlyFSBoxGenerator, which is built from this object; the boxConfig set here is
 * the field inherited from its imported base class.
 */
package de.brametor.mailarchive.config;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.box.IBoxHolder;
import de.brametor.mailarchive.archive.box.YearlyFSBoxGenerator;
import de.brametor.mailarchive.config.xml.AbstractMultiFSBoxGeneratorConfig;

import org.simpleframework.xml.Root;

@Root
public class YearlyFSBoxGeneratorConfig extends AbstractMultiFSBoxGeneratorConfig {

    /**
     * Default per-box template comes from FSHexBennoBoxConfig.getDefault(rootpath), giving gzip,
     * dirLength 2, subdirs 3 and the default journal.
     */
    public static YearlyFSBoxGeneratorConfig getDefault(String rootpath) {
        YearlyFSBoxGeneratorConfig config = new YearlyFSBoxGeneratorConfig();
        
        config.boxConfig = FSHexBennoBoxConfig.getDefault(rootpath);
        
        return config;
    }
    @Override
    public YearlyFSBoxGenerator getBoxGenerator(IBoxHolder archive, boolean readonly) throws ArchiveException {
        return new YearlyFSBoxGenerator(archive, this, readonly);
    }
    
}
