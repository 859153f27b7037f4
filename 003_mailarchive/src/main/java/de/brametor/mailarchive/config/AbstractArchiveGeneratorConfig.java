/*
 * XML-mapped base for settings that build an IArchiveGenerator for a Benno instance; the static
 * default is supplied entirely by ConfiguredArchiveGeneratorConfig.
 */
package de.brametor.mailarchive.config;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.IArchiveGenerator;

import org.simpleframework.xml.Root;

@Root(name="archivegenerator")
public abstract class AbstractArchiveGeneratorConfig {
    public abstract IArchiveGenerator getArchiveGenerator(Benno benno, boolean readonly);

    public static AbstractArchiveGeneratorConfig getDefault() {
        // Pure delegation, so changing the default archive generator means changing
        // ConfiguredArchiveGeneratorConfig.
        return ConfiguredArchiveGeneratorConfig.getDefault();
    }
}
