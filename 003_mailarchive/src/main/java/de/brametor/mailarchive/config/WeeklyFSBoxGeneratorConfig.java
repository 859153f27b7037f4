/*
 * Settings for a WeeklyFSBoxGenerator; the generator is built from this object, whose inherited
 * boxConfig acts as the per-box template.
 */
package de.brametor.mailarchive.config;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.box.IBoxHolder;
import de.brametor.mailarchive.archive.box.WeeklyFSBoxGenerator;

import org.simpleframework.xml.Root;

@Root
public class WeeklyFSBoxGeneratorConfig extends AbstractMultiFSBoxGeneratorConfig {

    /**
     * Default per-box template is a hex Benno box config under rootpath with gzip, dirLength 2 and
     * subdirs 3.
     */
    public static WeeklyFSBoxGeneratorConfig getDefault(String rootpath) {
        WeeklyFSBoxGeneratorConfig config = new WeeklyFSBoxGeneratorConfig();
        
        config.boxConfig = FSHexBennoBoxConfig.getDefault(rootpath);
        
        return config;
    }
    @Override
    public WeeklyFSBoxGenerator getBoxGenerator(IBoxHolder archive, boolean readonly) throws ArchiveException {
        return new WeeklyFSBoxGenerator(archive, this, readonly);
    }
    
}
