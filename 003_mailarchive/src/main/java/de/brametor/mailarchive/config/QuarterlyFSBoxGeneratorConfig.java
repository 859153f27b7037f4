/*
 * Settings for a QuarterlyFSBoxGenerator, which receives this config together with its inherited
 * boxConfig as the template for each box it creates.
 */
package de.brametor.mailarchive.config;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.box.IBoxHolder;
import de.brametor.mailarchive.archive.box.QuarterlyFSBoxGenerator;

import org.simpleframework.xml.Root;

@Root
public class QuarterlyFSBoxGeneratorConfig extends AbstractMultiFSBoxGeneratorConfig {

    /**
     * Default template is FSHexBennoBoxConfig.getDefault(rootpath): gzip compression, dirLength 2,
     * subdirs 3 and the default file-system journal.
     */
    public static QuarterlyFSBoxGeneratorConfig getDefault(String rootpath) {
        QuarterlyFSBoxGeneratorConfig config = new QuarterlyFSBoxGeneratorConfig();
        
        config.boxConfig = FSHexBennoBoxConfig.getDefault(rootpath);
        
        return config;
    }
    @Override
    public QuarterlyFSBoxGenerator getBoxGenerator(IBoxHolder archive, boolean readonly) throws ArchiveException {
        return new QuarterlyFSBoxGenerator(archive, this, readonly);
    }
    
}
