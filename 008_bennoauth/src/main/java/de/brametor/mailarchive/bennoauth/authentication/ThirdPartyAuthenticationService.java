/*
 * Extends the credential lookup contract with a variant that resolves a user from a username plus
 * a map of attributes instead of a password.
 */
package de.brametor.mailarchive.bennoauth.authentication;

import de.brametor.mailarchive.bennoauth.authentication.service.AuthenticationService;
import de.brametor.mailarchive.bennoauth.user.User;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

public interface ThirdPartyAuthenticationService extends AuthenticationService{
	Optional<User> getUserFromAuthenticationService(String username, Map<String, Object> attributes) throws IOException;

}
