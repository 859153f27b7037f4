package de.brametor.mailarchive.bennoauth.authentication;

import de.brametor.mailarchive.bennoauth.authentication.service.AuthenticationFactory;
import de.brametor.mailarchive.bennoauth.exception.AccessDataNotCorrectException;
import de.brametor.mailarchive.bennoauth.exception.AuthConnectionException;
import de.brametor.mailarchive.bennoauth.exception.AuthNotFoundException;
import de.brametor.mailarchive.bennoauth.user.User;
import de.brametor.mailarchive.bennoauth.user.UserRepository;

import java.io.IOException;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * Checks credentials against the configured external service and stores the returned user locally
 * on every successful login.
 */
@Service
public class CustomAuthenticationProvider implements AuthenticationProvider {

	private static final Logger LOGGER = LogManager.getLogger(CustomAuthenticationProvider.class);
	
	UserRepository userRepository;
	
	@Autowired
	public CustomAuthenticationProvider(UserRepository userRepository) { 
		this.userRepository = userRepository;
	}
	
	/**
	 * @category Stores a new user or updates an existing one in the auth database
	 * @param bennoUserDetails the user returned by the authentication service
	 */	
	private void addUserToBennoAuthDatabase(User bennoUserDetails) {
	    // The existence check only picks the log message. save runs in both cases, so the stored
	    // record takes the service's current data.
	    if (userRepository.existsByUsername(bennoUserDetails.getUsername())) {
	        LOGGER.info("Update user {} in auth database", bennoUserDetails.getUsername());
	    } else {
	        LOGGER.info("Add user {} to auth database", bennoUserDetails.getUsername());
	    }
	    userRepository.save(bennoUserDetails);
	}
	
	/**
	 * The service is looked up on every call. An unknown configured type raises
	 * IllegalStateException, which none of the catch blocks below handle.
	 */
	private Optional<User> loginToBennoAuthenticationService(String name, String password) throws AuthConnectionException, AuthNotFoundException, IOException {
		return AuthenticationFactory.getAuthenticationService().getUserFromAuthenticationService(name, password);
	}
	
	/**
	 * @category Constructing a valid token based on the credentials checked by the configured authentication service.
	 * @param Authentication Object of form username and password of the servlet request
	 * @return an authentication response with the according to this service token generated
	 * @throws AuthenticationException can be all kind of exception based on any process or server issue
	 */
	@Override
	public Authentication authenticate(Authentication authentication) throws AuthenticationException {
		Assert.notNull(authentication, "authentication cannot be null");
		String username = authentication.getName();
		// Null credentials throw NullPointerException here, before any service call.
		String password = authentication.getCredentials().toString();
		Optional<Authentication> authenticationResponse;
		try {
			Optional<User> optBennoUserDetails = loginToBennoAuthenticationService(username, password);	
			if(!optBennoUserDetails.isPresent()) {
				// A wrong password and an unknown user get the same message. This exception passes
				// through the catch blocks unchanged.
				throw new UsernameNotFoundException(username + " was not found or password was not correct");
			} 
			User bennoUserDetails = optBennoUserDetails.get();	
			// The user is saved before the token is built, so a failing save aborts the login.
			registerUserToService(bennoUserDetails);
			LOGGER.info("User {} has logged in", bennoUserDetails.getUsername());
			// The token holds the raw password as credentials and the authorities supplied by the
			// external service.
			authenticationResponse = Optional.of(new UsernamePasswordAuthenticationToken(username, password, bennoUserDetails.getAuthorities()));
		} catch (AccessDataNotCorrectException ex) {
			throw new AccessDataNotCorrectException(username);

		} catch (AuthNotFoundException ex) {
			throw new AuthNotFoundException();

		} catch (AuthenticationServiceException ex) {
			throw new AuthenticationServiceException(ex.getMessage());

		} catch (AuthConnectionException ex) {
			throw new AuthConnectionException();

		} catch (IOException ex) {
			// An IOException from starting or talking to the service becomes
			// AuthConnectionException, with the cause kept.
			throw new AuthConnectionException(ex.getMessage(), ex);
		}		
		return authenticationResponse.get();
	}
	
	private void registerUserToService(User bennoUserDetails) {
		addUserToBennoAuthDatabase(bennoUserDetails);
	}
	
	/**
	 * @category Return true if your class can be authorized via this authentication object 
	 */
	@Override
	public boolean supports(Class<?> authentication) {
		// Matches the exact class only; subclasses of UsernamePasswordAuthenticationToken are not
		// accepted.
		return authentication.equals(UsernamePasswordAuthenticationToken.class);
	}
	
}
