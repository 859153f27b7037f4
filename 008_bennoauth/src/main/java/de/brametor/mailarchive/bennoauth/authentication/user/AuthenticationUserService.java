package de.brametor.mailarchive.bennoauth.authentication.user;

import de.brametor.mailarchive.bennoauth.authentication.BennoUserParameter;
import de.brametor.mailarchive.bennoauth.user.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * This service writes the user data provided by the requesting BennoService and
 * writes it to an authenticated user in spring security.
 */
@Service
public class AuthenticationUserService implements AuthenticationUser{

    private static final Logger LOGGER = LogManager.getLogger(AuthenticationUserService.class);


    /**
     * Create a User for the authentication service in Spring Security
     *
     * @param username of the authenticated user
     * @param password of the user
     * @param bennoUserParameter information about the user stored in benno
     * @return spring security authenticated User object
     * @throws IllegalArgumentException if the input data is null
     */
    @Override
    public User createUser(final String username, final String password, final BennoUserParameter bennoUserParameter) {
        // Null arguments fail with IllegalArgumentException here, before the empty-string checks
        // below.
        Assert.notNull(username, "username cannot be null");
        Assert.notNull(password, "password cannot be null");
        Assert.notNull(bennoUserParameter, "bennoUserParameter cannot be null");

        if (username.isEmpty()) {
            throw new IllegalArgumentException("Cannot create user because username is not set");
        }

        if (password.isEmpty()) {
            throw new IllegalArgumentException("Cannot create user because password is not set");
        }
        List<GrantedAuthority> authorities = getAuthoritiesForUser(bennoUserParameter);
        // No role set falls back to the single authority ROLE_USER, so every created user holds at
        // least one authority.
        LOGGER.debug("User object is created for authentication service");
        return new User(username, password, bennoUserParameter, authorities);
    }

    /**
     * Roles are copied into authorities unchanged, so they need to carry their own "ROLE_" prefix
     * where role checks expect one.
     */
    private List<GrantedAuthority> getAuthoritiesForUser(final BennoUserParameter bennoUserParameter) {
        List<GrantedAuthority> authorities = new ArrayList<>();
        Set<String> roles = bennoUserParameter.getRoles();
        if (roles.isEmpty()) {
            LOGGER.debug("No roles for user was found. Set standard role ROLE_USER to {}", bennoUserParameter.getUserId());
            authorities.add(new SimpleGrantedAuthority("ROLE_USER"));
        }
        roles.forEach(role -> authorities.add(new SimpleGrantedAuthority(role)));
        return authorities;
    }
}
