/*
 * Settings for a MinutelyFSBoxGenerator, which is given this whole config, so its inherited
 * boxConfig serves as the template for the generator's boxes.
 */
package de.brametor.mailarchive.config;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.box.IBoxHolder;
import de.brametor.mailarchive.archive.box.MinutelyFSBoxGenerator;

import org.simpleframework.xml.Root;

@Root
public class MinutelyFSBoxGeneratorConfig extends AbstractMultiFSBoxGeneratorConfig {

    /**
     * The default per-box template is a hex Benno box config rooted at rootpath, with dirLength 2,
     * subdirs 3 and gzip.
     */
    public static MinutelyFSBoxGeneratorConfig getDefault(String rootpath) {
        MinutelyFSBoxGeneratorConfig config = new MinutelyFSBoxGeneratorConfig();
        
        config.boxConfig = FSHexBennoBoxConfig.getDefault(rootpath);
        
        return config;
    }
    @Override
    public MinutelyFSBoxGenerator getBoxGenerator(IBoxHolder archive, boolean readonly) throws ArchiveException {
        return new MinutelyFSBoxGenerator(archive, this, readonly);
    }
    
}
