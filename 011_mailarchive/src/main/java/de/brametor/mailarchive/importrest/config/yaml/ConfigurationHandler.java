package de.brametor.mailarchive.importrest.config.yaml;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;

/**
 * Singleton to read the configuration file and save it as an object.
 */
public class ConfigurationHandler
{
	/**
	 * Set only by getInstance(Path), and never replaced once set.
	 */
	private static ConfigurationHandler configHandler;
	Configuration configuration;

	/**
	 * Constructor of the <code>ConfigurationHandler</code> class, which saves the configuration object from the config file
	 * 
	 * @param configPath Path of the application.yml file
	 * @throws IOException If the configuration file is not available, an error will be thrown
	 */
	private ConfigurationHandler(Path configPath) throws IOException
	{
		this.configuration = loadConfig(configPath);
	}

	/**
	 * Returns the application configuration object
	 * @return <code>Configuration</code> object
	 */
	public Configuration getConfig()
	{
		return configuration;
	}

	/**
	 * Returns the instance of the ConfigurationHandler, when the configuration file was given and saved
	 * 
	 * @return ConfigurationHandler instance
	 * @throws FileNotFoundException
	 */
	public static ConfigurationHandler getInstance() throws FileNotFoundException
	{
		// Calling this before getInstance(Path) has succeeded throws FileNotFoundException, even
		// though no file was looked up.
		if (configHandler == null)
		{
			throw new FileNotFoundException("Configuration file not found");
		}
		return configHandler;
	}

	/**
	 * Returns the instance of the ConfigurationHandler class and create a new instance, when no instance exists.
	 * 
	 * @param configPath Path of the application.yml file
	 * @return ConfigurationHandler instance
	 * @throws IOException If no configuration file was given, an error will be thrown
	 */
	public static ConfigurationHandler getInstance(Path configPath) throws IOException
	{
		// The path counts only on the first successful call. Later calls return the existing
		// instance and ignore their argument.
		if (configHandler == null)
		{
			// If loading throws, the field stays null, so a later call can try again.
			configHandler = new ConfigurationHandler(configPath);
		}
		return configHandler;
	}

	/**
	 * Read the application configuration file and save it's properties in the object
	 * 
	 * @param configPath Path of the yaml config file
	 * @return Object with all application properties
	 * @throws IOException If the configuration file isn't available, an error will be thrown
	 */
	public Configuration loadConfig(Path configPath) throws IOException
	{
		// Jackson's default rejects unknown keys, except in classes marked to ignore them, such as
		// Import.
		ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
		// A missing or unreadable file surfaces as an IOException.
		return mapper.readValue(configPath.toFile(), Configuration.class);
	}
}
