/*
 * Extends SubEthaSMTP's credential validator with access to a basic-auth string derived from a
 * login.
 */
package de.brametor.mailarchive.bennoimport.smtp.validators;

import org.subethamail.smtp.auth.UsernamePasswordValidator;

public interface IBasicAuthUsernamePasswordValidator extends
    UsernamePasswordValidator {
  String getBasicAuthString();
}
