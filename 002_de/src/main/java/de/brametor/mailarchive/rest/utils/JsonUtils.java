package de.brametor.mailarchive.rest.utils;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtils {

	private JsonUtils() {
	}

	/**
	 * Writes a map, a collection or a bean (through its getters) as JSON.
	 */
	public static void write(Object value, PrintWriter writer) {
		if (value instanceof Map) {
			new JSONObject((Map<?, ?>) value).write(writer);
		} else if (value instanceof Collection) {
			new JSONArray((Collection<?>) value).write(writer);
		} else {
			new JSONObject(value).write(writer);
		}
		writer.flush();
	}
}
