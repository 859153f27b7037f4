/*
 * Supplies the "fs" storage driver: BoxStorageEngine finds it through ServiceLoader and asks it
 * for the FSBoxStorageConfig class, a configured FSBoxStorage, or a new config derived from a
 * template.
 */
package de.brametor.mailarchive.archive.storage;

import de.brametor.mailarchive.config.BoxConfig;
import de.brametor.mailarchive.config.FSBoxStorageConfig;
import de.brametor.mailarchive.utils.CompressionUtil;

import java.io.File;

public class FSBennoStorageFactory implements IBennoStorageFactory<FSBoxStorageConfig>
{

	@Override
	public Class<FSBoxStorageConfig> getStorageDriver()
	{
		return FSBoxStorageConfig.class;
	}

	@Override
	public String getType()
	{
		// Must match the driver attribute in the configuration, or BoxStorageEngine reports the
		// driver as not found.
		return "fs";
	}

	@Override
	public IBennoStorage getStorage(BoxConfig config,
									FSBoxStorageConfig storageConfig,
									final File boxRepositoryDirectory,
									final String identifier)
	{
		return new FSBoxStorage(storageConfig.getDirLength(), boxRepositoryDirectory,storageConfig.getSubdirs(), CompressionUtil.getCompressionSuffix(config.getCompression()), config.getStoragePath());
	}

	@Override
	public FSBoxStorageConfig createStorage(FSBoxStorageConfig templateBoxStorageConfig, String boxName, String bennoPath)
	{
		// Only subdirs and dirLength are copied from the template; BoxStorageEngine sets the
		// driver on the result afterwards.
		FSBoxStorageConfig config =
				new FSBoxStorageConfig();
		config.setSubdirs(templateBoxStorageConfig.getSubdirs());
		config.setDirLength(templateBoxStorageConfig.getDirLength());
		return config;
	}

}
