package de.brametor.mailarchive.utils;

import de.brametor.mailarchive.archive.box.BoxGeneratorState;
import de.brametor.mailarchive.archive.container.SystemContainer;
import de.brametor.mailarchive.config.BennoConfig;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.filter.PlatformFilter;
import org.simpleframework.xml.strategy.TreeStrategy;
import org.simpleframework.xml.transform.RegistryMatcher;

/**
 * Reads and writes the archive's XML files.
 */
public class PersistenceUtil {

    /**
     * A new Persister: @Convert annotations are honoured (the box storage is read through
     * BoxStorageEngine), classes and array lengths go in "type" and "count" attributes, and dates
     * use BennoXmlDateTransform.
     */
    public static Persister createPersister() {
        RegistryMatcher matcher = new RegistryMatcher();
        matcher.bind(Date.class, new BennoXmlDateTransform());
        return new Persister(new AnnotationStrategy(new TreeStrategy("type", "count")),
                new PlatformFilter(new HashMap<String, String>()), matcher);
    }

    /**
     * Reads the configuration file and adds the built-in SYSDATA container to its first archive.
     */
    public static BennoConfig readBennoConfig(File file) throws Exception {
        BennoConfig config = createPersister().read(BennoConfig.class, file);
        SystemContainer.addSystemContainer(config);
        return config;
    }

    public static BoxGeneratorState readBoxGeneratorState(File file) throws Exception {
        return createPersister().read(BoxGeneratorState.class, file);
    }
}
