/*
 * XML base, mapped to the boxgenerator element, for settings that create an IBoxGenerator for a
 * box holder, with a compat flag passed through.
 */
package de.brametor.mailarchive.config;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.box.IBoxGenerator;
import de.brametor.mailarchive.archive.box.IBoxHolder;

import org.simpleframework.xml.Root;

@Root(name="boxgenerator")
public abstract class AbstractBoxGeneratorConfig {

    public abstract IBoxGenerator getBoxGenerator(IBoxHolder archive, boolean compat) throws ArchiveException;

    /**
     * Package-private default that ends, through AbstractSingleBoxGeneratorConfig, in a
     * SingleFSBoxGeneratorConfig holding an FSHexBennoBoxConfig for repodir.
     */
    static AbstractBoxGeneratorConfig getDefault(String repodir) {
        return AbstractSingleBoxGeneratorConfig.getDefault(repodir);
    }

}
