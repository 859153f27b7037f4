/*
 * Contract for looking up a user either by username and password or by username alone, plus the
 * type name used to select an implementation.
 */
package de.brametor.mailarchive.bennoauth.authentication.service;

import de.brametor.mailarchive.bennoauth.user.User;

import java.io.IOException;
import java.util.Optional;

public interface AuthenticationService {

	Optional<User> getUserFromAuthenticationService(String username, String password) throws IOException;

	Optional<User> getUserFromAuthenticationService(String username) throws IOException;

	String getType();

}
