/*
 * Settings for a MonthlyFSBoxGenerator; the generator is built from this object, including the
 * inherited boxConfig used as the per-box template.
 */
package de.brametor.mailarchive.config;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.box.IBoxHolder;
import de.brametor.mailarchive.archive.box.MonthlyFSBoxGenerator;

import org.simpleframework.xml.Root;

@Root
public class MonthlyFSBoxGeneratorConfig extends AbstractMultiFSBoxGeneratorConfig {

    /**
     * Default template: FSHexBennoBoxConfig.getDefault(rootpath), so boxes default to gzip with
     * dirLength 2 and subdirs 3.
     */
    public static MonthlyFSBoxGeneratorConfig getDefault(String rootpath) {
        MonthlyFSBoxGeneratorConfig config = new MonthlyFSBoxGeneratorConfig();
        
        config.boxConfig = FSHexBennoBoxConfig.getDefault(rootpath);
        
        return config;
    }
    @Override
    public MonthlyFSBoxGenerator getBoxGenerator(IBoxHolder archive, boolean readonly) throws ArchiveException {
        return new MonthlyFSBoxGenerator(archive, this, readonly);
    }
    
}
