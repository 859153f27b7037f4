package de.brametor.mailarchive.bennoauth.common.utils;

import java.io.IOException;
import java.util.Map;

/**
 * Implementations choose which file is read, because the method takes no path.
 */
public interface YmlReader {
  /**
   * Reads a yml file to a map of key value pairs.
   *
   * @return a {@link Map} of key strings and respective objects from the yml file.
   */
  public Map<String, Object> readYmlFile() throws IOException;
}
