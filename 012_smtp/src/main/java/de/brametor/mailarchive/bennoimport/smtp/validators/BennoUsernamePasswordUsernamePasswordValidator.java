/*
 * Validates SMTP AUTH credentials for SubEthaSMTP and, on success, keeps a basic-auth string built
 * from them for later retrieval through getBasicAuthString. The stored value is instance state, so
 * it reflects the last successful login and stays null until one happens.
 */
package de.brametor.mailarchive.bennoimport.smtp.validators;

import de.brametor.mailarchive.bennoimport.core.utils.BennoHeaderUtils;

import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.subethamail.smtp.MessageContext;
import org.subethamail.smtp.auth.LoginFailedException;

public class BennoUsernamePasswordUsernamePasswordValidator implements
    IBasicAuthUsernamePasswordValidator {

  private String basicAuthString;
  private static final Logger LOGGER = LogManager.getLogger(
      BennoUsernamePasswordUsernamePasswordValidator.class);

  @Override
  public String getBasicAuthString() {
    return basicAuthString;
  }

  @Override
  public void login(String username, String password, MessageContext context)
      throws LoginFailedException {
    // Null credentials end with NullPointerException before the try block, so they are neither
    // logged nor turned into LoginFailedException.
    Objects.requireNonNull(password, "Password cannot be null");
    Objects.requireNonNull(username, "Username cannot be null");
    try {
      if (username.isEmpty() || password.isEmpty()) {
        throw new LoginFailedException("Username or password is empty");
      }
      basicAuthString = BennoHeaderUtils.createBasicAuthString(username, password);
    } catch (LoginFailedException ex) {
      // The caught exception is logged and replaced by a new LoginFailedException with the same
      // message.
      LOGGER.error(ex.getMessage());
      throw new LoginFailedException(ex.getMessage());
    }
  }
}
