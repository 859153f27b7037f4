/*
 * Contract for a storage driver: getType names it, getStorageDriver gives its config class for
 * reading XML, and the other methods build storages and configs.
 */
package de.brametor.mailarchive.archive.storage;

import de.brametor.mailarchive.config.BennoStorageConfig;
import de.brametor.mailarchive.config.BoxConfig;

import java.io.File;

public interface IBennoStorageFactory<CONFIG extends BennoStorageConfig>
{
    Class<CONFIG> getStorageDriver();
    String getType();
    IBennoStorage getStorage(BoxConfig config, CONFIG storageConfig, final File boxRepositoryDirectory, final String identifier);
	CONFIG createStorage(CONFIG templateBoxStorageConfig, String boxName, String bennoPath);
}
