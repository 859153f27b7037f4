/*
 * Resolves a username to the stored user for Spring Security's login checks through
 * UserRepository.
 */
package de.brametor.mailarchive.bennoauth.user;

import de.brametor.mailarchive.bennoauth.exception.AccessDataNotCorrectException;

import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
public class UserDetailsServiceImpl implements UserDetailsService {

    UserRepository userRepository;

    public UserDetailsServiceImpl(UserRepository userRepository) {
        this.userRepository = userRepository;
    }

    @Override
    public UserDetails loadUserByUsername(final String username) throws AccessDataNotCorrectException {
        // A null username fails the Assert and an empty one fails the check below, both with
        // IllegalArgumentException. A username with no stored row raises UsernameNotFoundException
        // instead.
        Assert.notNull(username, "username cannot be null");

        if (username.isEmpty()) {
            throw new IllegalArgumentException("username cannot be empty");
        }
        // Returns the entity as loaded, so its transient sets are not populated.
        UserDetails user = userRepository.findByUsername(username);
        if (user == null) {
            throw new UsernameNotFoundException(username + " was not found in benno");
        }

        return user;
    }
}
