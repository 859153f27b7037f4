package de.brametor.mailarchive.bennoauth.common.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.brametor.mailarchive.bennoauth.authentication.service.AuthenticationService;
import de.brametor.mailarchive.bennoauth.exception.AuthConnectionException;
import de.brametor.mailarchive.bennoauth.exception.AuthNotFoundException;
import de.brametor.mailarchive.bennoauth.user.User;
import de.brametor.mailarchive.bennoauth.user.UserRepository;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utils for managing Claims in the JWT, if no claims are within an object
 */
public class ClaimUtils {
  private static final Logger LOGGER = LogManager.getLogger(ClaimUtils.class);

  private ClaimUtils() {
  }

  /**
   * Load the Claims for an user from the Authentication Service. If the claims
   * are not set, an empty HashMap with no claims will be returned
   *
   * @param username          the name of the user to load from the Authentication
   *                          Service
   * @param userRepository    the {@link UserRepository} as local database for the
   *                          AuthenticationService
   * @param bennoAuthService  the {@link AuthenticationService}-Provider
   * @return returns a HashMap with claims to save in the database, if no claims
   *         available it returns an empty HashMap
   * @throws IOException             IO ERROR
   * @throws AuthNotFoundException   if the authentication service
   *                                 could not find the user
   * @throws AuthConnectionException if the connection to the authentication
   *                                 service couldn't connect to the target
   */
  public static Map<String, Object> getClaimsFromAuthService(String username, UserRepository userRepository,
      AuthenticationService bennoAuthService)
      throws AuthNotFoundException, AuthConnectionException, IOException {
    // Only usernames already in the local repository are looked up in the authentication service;
    // all other usernames get an empty map.
    if (userRepository.existsByUsername(username)) {
      Optional<User> bennoUser = bennoAuthService.getUserFromAuthenticationService(username);
      ObjectMapper objectMapper = new ObjectMapper();
      // If the service returns no user, the result is also an empty map.
      if (bennoUser.isPresent()) {
        User user = bennoUser.get();
        try {
          // The stored parameter JSON string is parsed into an untyped map, whose entries are the
          // claims.
          return objectMapper.readValue(user.getParameterJsonString(), Map.class);
        } catch (JsonProcessingException ex) {
          // Parse errors are logged and swallowed, so callers never receive a
          // JsonProcessingException.
          LOGGER.error("Can't convert user parameters to json string", ex);
          return new HashMap<>();
        }
      }
    }
    // Reached only when no claims were returned.
    LOGGER.debug("Load claims from user {} from the Authentication Service", username);
    return new HashMap<>();
  }

  /**
   * Load the {@link User} Claims for an user from the database. If the claims are
   * not set, an empty HashMap with no claims will be returned.
   *
   * @param username       the name of the user to load from the database
   * @param userRepository the {@link UserRepository} as local database for the
   *                       {@link AuthenticationService}
   * @return a {@link Map} of {@link User} claims to save in the database, if no
   *         claims are available it returns an empty HashMap.
   */
  public static Map<String, Object> getClaimsFromDatabase(String username, UserRepository userRepository) {
    // Same contract as the service variant, but it reads only the local repository and throws no
    // checked exceptions.
    if (userRepository.existsByUsername(username)) {
      // Called only after the existence check, so the result is used without a null check.
      User user = userRepository.findByUsername(username);
      ObjectMapper objectMapper = new ObjectMapper();
      try {
        return objectMapper.readValue(user.getParameterJsonString(), Map.class);
      } catch (JsonProcessingException jsonProcessingException) {
        LOGGER.error("Can't convert User parameters to json string", jsonProcessingException);
        return new HashMap<>();
      }
    }
    LOGGER.debug("Load the User Claims of {} from the Database Service", username);
    return new HashMap<>();
  }
}
