package de.brametor.mailarchive.bennoauth.common.mixin;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Simple mixin to serialize long values using Jackson
 */
public abstract class LongMixin {

  /**
   * Jackson reads and writes this field under the property name "long".
   */
  @JsonProperty("long")
  Long value;

}
