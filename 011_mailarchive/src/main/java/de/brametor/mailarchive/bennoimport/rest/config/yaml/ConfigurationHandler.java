/*
 * Loads the YAML configuration into a static singleton and hands it out afterwards.
 * getInstance(Path) must run first: it reads the whole file as a string and parses it into
 * Configuration. getInstance() and getBenno() only return what was already loaded, so calling them
 * first throws FileNotFoundException. unsetInstance() clears the singleton, so the next
 * getInstance(Path) reads the file again.
 */
package de.brametor.mailarchive.bennoimport.rest.config.yaml;

import de.brametor.mailarchive.bennoimport.core.utils.ParseYamlUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class ConfigurationHandler {
    private static ConfigurationHandler configHandler;
    private final Configuration configuration;

    private ConfigurationHandler(Path configPath) throws IOException {
        // If reading or parsing throws, the exception leaves the constructor and configHandler
        // stays null.
        this.configuration = loadConfig(configPath);
    }

    public Configuration getConfig() {
        return configuration;
    }

    public static ConfigurationHandler getInstance() throws FileNotFoundException {
        if (configHandler == null) {
            throw new FileNotFoundException("Configuration file not found");
        } else {
            return configHandler;
        }
    }

    public static ConfigurationHandler getInstance(Path configPath) throws IOException {
        // The path only matters on the first call; later calls return the loaded instance even
        // when given a different path.
        if (configHandler == null) {
            configHandler = new ConfigurationHandler(configPath);
        }
        return configHandler;
    }

    public static Benno getBenno() throws FileNotFoundException {
        return getInstance().getConfig().getBenno();
    }

    private static Configuration loadConfig(Path configPath) throws IOException {
        return ParseYamlUtils.parseYamlContent(Files.readString(configPath), Configuration.class);
    }

    public static void unsetInstance() {
        if (configHandler != null) {
            configHandler = null;
        }
    }
}
