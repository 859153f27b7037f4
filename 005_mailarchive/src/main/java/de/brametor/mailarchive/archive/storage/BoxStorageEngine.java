/*
 * Maps a storage configuration's driver name to the factory that handles it, both for XML
 * (de)serialization and for building storage. Factories are gathered once, when the class loads,
 * into a static map keyed by their type. read resolves the node's driver attribute to a config
 * class through that map, and the static createBoxStorage methods look up the factory by the
 * config's driver.
 */
package de.brametor.mailarchive.archive.storage;

import de.brametor.mailarchive.config.BennoStorageConfig;
import de.brametor.mailarchive.config.BoxConfig;
import de.brametor.mailarchive.utils.PersistenceUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

/**
 * Converter that (de)serializes storage configurations by their driver type.
 * Storage factories are discovered through the ServiceLoader for IBennoStorageFactory.
 */
public class BoxStorageEngine implements Converter {
    private final static Logger LOGGER = LogManager.getLogger(BoxStorageEngine.class);
    /**
     * Filled only in the static initializer; later code only reads it. If two factories report the
     * same type, the one loaded later replaces the earlier one.
     */
    private static Map<String, IBennoStorageFactory> storageFactoryMap = new HashMap<>();

    static {
        ServiceLoader<IBennoStorageFactory> storageFactoryServiceLoader = ServiceLoader.load(IBennoStorageFactory.class);
        LOGGER.info("Checking available storage drivers");
        for (IBennoStorageFactory storageFactory : storageFactoryServiceLoader) {
            LOGGER.info("Found storage driver: " + storageFactory.getType());
            storageFactoryMap.put(storageFactory.getType(), storageFactory);
        }
    }

    @Override
    public void write(final OutputNode node, final Object objectToSerialize)
            throws Exception {
        // Removing this node and writing into the parent lets the persister emit the object's own
        // element in its place rather than nesting it inside the converter's node.
        node.remove();
        PersistenceUtil.createPersister().write(objectToSerialize, node.getParent());
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object read(final InputNode node) throws Exception {
        Class<? extends BennoStorageConfig> storageEngineType = getStorageConfigType(node);
        // Example: a node whose driver matches a registered type is read into that factory's
        // getStorageDriver class; an unknown driver throws RuntimeException listing the available
        // keys.
        return PersistenceUtil.createPersister().read(storageEngineType, node);
    }

    public static IBennoStorage createBoxStorage(final BoxConfig boxConfig, final BennoStorageConfig bennoStorageConfig, final File boxRepoDir, String boxName) {
        // Requires a factory registered under the config's driver; unlike getStorageConfigType,
        // there is no lookup check here.
        IBennoStorageFactory storageFactory = storageFactoryMap.get(bennoStorageConfig.getDriver());
        return storageFactory.getStorage(boxConfig, bennoStorageConfig, boxRepoDir, boxName);
    }

    private Class<? extends BennoStorageConfig> getStorageConfigType(final InputNode node) throws Exception {
        final String type = node.getAttribute("driver").getValue();
        return getStorageConfigType(type);
    }

    private Class<? extends BennoStorageConfig> getStorageConfigType(final String type) {
        final IBennoStorageFactory storageFactory = storageFactoryMap.get(type);
        if (storageFactory == null) {
            String errMsg = "Storage driver " + type + " not found. Available drivers: " + storageFactoryMap.keySet();
            LOGGER.error(errMsg);
            throw new RuntimeException(errMsg);
        }
        return storageFactory.getStorageDriver();
    }

    public static BennoStorageConfig createBoxStorage(final BennoStorageConfig bennoStorageConfig, final String boxName, final String bennoPath) {
        BennoStorageConfig boxStorage = storageFactoryMap.get(bennoStorageConfig.getDriver()).createStorage(bennoStorageConfig, boxName, bennoPath);
        // The new config gets the source driver copied in, so later reads and lookups resolve to
        // the same factory.
        boxStorage.setDriver(bennoStorageConfig.getDriver());
        return boxStorage;
    }
}
