package de.brametor.mailarchive.bennoauth.common.mixin;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.json.JSONArray;

/**
 * Simple Mixin to serialize JsonArrays using Jackson
 */
public abstract class JsonArrayMixin {

  /**
   * Jackson reads and writes this field under the property name "JSONArray".
   */
  @JsonProperty("JSONArray")
  JSONArray value;
}
