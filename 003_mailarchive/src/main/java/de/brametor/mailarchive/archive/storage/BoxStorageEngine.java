package de.brametor.mailarchive.archive.storage;

import de.brametor.mailarchive.config.BennoStorageConfig;
import de.brametor.mailarchive.config.BoxConfig;
import de.brametor.mailarchive.utils.PersistenceUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import org.apache.log4j.Logger;
import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

/**
 * Creates IBennoStorages instances 
 */
public class BoxStorageEngine implements Converter
{
	private static final Logger LOGGER = Logger.getLogger(BoxStorageEngine.class);

	private static Map<String, IBennoStorageFactory> storageFactoryMap = new HashMap<String, IBennoStorageFactory>();

	/**
	 * Filled once, when the class loads, from every factory ServiceLoader finds, keyed by
	 * getType(). If two drivers share a type, the one found later replaces the earlier.
	 */
	static
	{
		@SuppressWarnings("rawtypes")
		ServiceLoader<IBennoStorageFactory> storageFactoryServiceLoader =
				ServiceLoader.load(IBennoStorageFactory.class);
		LOGGER.info("Checking available storage drivers");
		for (IBennoStorageFactory storageFactory : storageFactoryServiceLoader)
		{
			LOGGER.info("Found storage driver: " + storageFactory.getType());
			storageFactoryMap.put(storageFactory.getType(), storageFactory);
		}
	}

	@Override
	public void write(OutputNode node, Object value) throws Exception
	{

		// Removes the node handed to the converter, then writes the value with a new persister
		// into the parent element instead.
		node.remove();

		PersistenceUtil.createPersister().write(value, node.getParent());
	}

	@Override
	public Object read(InputNode node) throws Exception
	{

		// The config class comes from the node's "driver" attribute, so an unknown driver throws
		// before any parsing.
		Class<? extends BennoStorageConfig> storageConfigType = getStorageConfigType(node);

		return PersistenceUtil.createPersister().read(storageConfigType, node);

	}

	public static IBennoStorage createBoxStorage(final BoxConfig config,
												 BennoStorageConfig storageConfig,
												 final File boxRepositoryDirectory,
												 final String identifier)
	{
		// An unregistered driver makes get return null, and the next call throws
		// NullPointerException. A config of the wrong class for its driver ends in
		// ClassCastException inside the factory.
		IBennoStorageFactory storageFactory = storageFactoryMap.get(storageConfig.getDriver());
		return storageFactory.getStorage(config, storageConfig, boxRepositoryDirectory, identifier);
	}

	/**
	 * Abstracts the creation of box storage in order to handover to benno storages, so they can determine those configuration parameters
	 *
	 * @param templateBoxStorageConfig template config whose driver creates the storage config
	 * @param boxName    name of the box
	 * @param bennoPath  benno path
	 * @return used storage config
	 */
	public static BennoStorageConfig createBoxStorage(BennoStorageConfig templateBoxStorageConfig, String boxName, String bennoPath)
	{
		BennoStorageConfig config =
				storageFactoryMap
						.get(templateBoxStorageConfig.getDriver())
						.createStorage(templateBoxStorageConfig,boxName, bennoPath);
		// The new config gets the template's driver, so reading it back finds the same factory.
		config.setDriver(templateBoxStorageConfig.getDriver());
		return config;
	}

	/**
	 * Return the config type for the box storage
	 *
	 * @param node node carrying the "driver" attribute
	 * @return the storage config class of the driver
	 */
	private Class<? extends BennoStorageConfig> getStorageConfigType(InputNode node) throws Exception
	{
		String type = node.getAttribute("driver").getValue();
		return getStorageConfigType(type);
	}

	private Class<? extends BennoStorageConfig> getStorageConfigType(String driver)
	{
		IBennoStorageFactory factory = storageFactoryMap.get(driver);
		// The message lists the loaded driver types, so a wrong configuration shows what is
		// available.
		if (factory == null)
		{
			String message = "Storage driver " + driver + " not found. Available drivers: " + storageFactoryMap.keySet();
			LOGGER.error(message);
			throw new RuntimeException(message);
		}

		return factory.getStorageDriver();
	}


}
