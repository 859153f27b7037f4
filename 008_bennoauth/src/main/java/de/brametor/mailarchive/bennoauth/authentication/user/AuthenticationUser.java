package de.brametor.mailarchive.bennoauth.authentication.user;

import de.brametor.mailarchive.bennoauth.authentication.BennoUserParameter;
import de.brametor.mailarchive.bennoauth.user.User;

/**
 * This interface receives the user data already provided by the requesting
 * BennoService and writes it to a user authenticated by spring security.
 */
public interface AuthenticationUser {

    /**
     * Create a User for the authentication service in Spring Security
     * 
     * @param username of the authenticated user
     * @param password of the user
     * @param bennoUserParameter information about the user stored in benno
     * @return spring security authenticated User object
     * @throws IllegalArgumentException if the input data is null
     */
    User createUser(String username, String password, BennoUserParameter bennoUserParameter);
}
