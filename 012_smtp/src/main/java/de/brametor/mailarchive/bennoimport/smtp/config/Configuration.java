package de.brametor.mailarchive.bennoimport.smtp.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

/**
 * This class is used as the base container the properties from the config file.
 *
 */
public class Configuration {

  /**
   * Benno-container for all properties.
   */
  @Valid
  @NotNull
  @JsonProperty(required = true)
  private Benno benno;

  public Benno getBenno() {
    return benno;
  }

  public void setBenno(Benno benno) {
    this.benno = benno;
  }

}
