package de.brametor.mailarchive.bennoimport.smtp.config;

import de.brametor.mailarchive.bennoimport.core.utils.ParseYamlUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A instantiatable configuration singleton class. On first
 * {@link #getInstance(Path) instanciation} the given config file will be
 * loaded. The properties of the file can be accessed via {@link #getBenno()}
 * which is the top-leve container for the config file.
 *
 */
public class ConfigurationHandler {

  private static ConfigurationHandler configHandler;
  private final Configuration config;

  /**
   * Private constructor. When created, the {@link #config configuration} will
   * be loaded from the given config file.
   *
   * @param filename path to the config file
   */
  private ConfigurationHandler(Path filename) throws IOException {
      config = loadConfig(filename);
  }

  /**
   * Get the loaded config.
   */
  public Configuration getConfig() {
    return config;
  }

  /**
   * Throws FileNotFoundException until getInstance(Path) has succeeded; the same exception type
   * signals "not loaded".
   */
  public static ConfigurationHandler getInstance() throws FileNotFoundException {
      if(configHandler == null){
          throw new FileNotFoundException("Configuration file not found or not correctly loaded.");
      }
      return configHandler;
  }

  /**
   * Only the first call loads the file. Later calls return the existing instance and ignore
   * filename even if it differs, until unsetInstance is called.
   */
  public static ConfigurationHandler getInstance(Path filename) throws IOException {
      if(configHandler == null){
          configHandler = new ConfigurationHandler(filename);
      }
      return configHandler;
  }

  /**
   * Get the benno-container from the config.
   */
  public static Benno getBenno() throws FileNotFoundException {
    return ConfigurationHandler.getInstance().getConfig().getBenno();
  }

  private static Configuration loadConfig(Path filename) throws IOException {
      // Reads the whole file into memory. I/O and parse errors propagate and leave the instance
      // unset, so a later call can try again.
      return ParseYamlUtils.parseYamlContent(Files.readString(filename), Configuration.class);
  }

  public static void unsetInstance(){
      if (configHandler != null) {
          configHandler = null;
      }
  }

}
