/*
 * Parses YAML text, and so also JSON, into an instance of the given class with one shared Jackson
 * mapper.
 */
package de.brametor.mailarchive.bennoimport.core.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

/**
 * Reads YAML (and so JSON) text into the given class.
 */
public class ParseYamlUtils {

	/**
	 * Built once and reused; an ObjectMapper can be shared between threads once it is configured.
	 */
	private static final ObjectMapper YAML_MAPPER = new ObjectMapper(new YAMLFactory());

	private ParseYamlUtils(){}

	public static <T> T parseYamlContent(String yamlContent, Class<T> valueType) throws JsonProcessingException {
		// Malformed text, or properties the target class lacks (Jackson rejects these by default),
		// raise JsonProcessingException.
		return YAML_MAPPER.readValue(yamlContent, valueType);
	}
}
