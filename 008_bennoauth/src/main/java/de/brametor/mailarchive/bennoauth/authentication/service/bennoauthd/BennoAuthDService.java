/*
 * Looks users up by running an external executable, by default benno_auth.d, as a child process.
 * The username goes on its command line, and with the password on its standard input. The process
 * output is parsed by UserParameter.readParameters and turned into a User by
 * AuthenticationUserService, with the password encoded. The no-password lookup sends a placeholder
 * password and sets a REQUEST_TYPE environment variable; a shared instance flag carries that
 * choice down to where the process is built.
 */
package de.brametor.mailarchive.bennoauth.authentication.service.bennoauthd;

import de.brametor.mailarchive.bennoauth.authentication.service.AuthenticationService;
import de.brametor.mailarchive.bennoauth.authentication.user.AuthenticationUserService;
import de.brametor.mailarchive.bennoauth.exception.AuthConnectionException;
import de.brametor.mailarchive.bennoauth.exception.AuthNotFoundException;
import de.brametor.mailarchive.bennoauth.user.User;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.AccessControlException;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

@Service
public class BennoAuthDService implements AuthenticationService {

    private static final Logger LOGGER = LogManager.getLogger(BennoAuthDService.class);

    @Value("${benno.extern.benno-authd.service:#{'/usr/sbin/benno_auth.d'}}")
    private String bennoAuthDPath;
    /**
     * Set by each public lookup and read later in getMetadataWithoutPasswordWhenActive. The public
     * methods are synchronized, so one call cannot change the flag while another is building its
     * process.
     */
    private boolean getUserWithoutPassword = false;
    
    PasswordEncoder passwordEncoder;
    AuthenticationUserService bennoAuthenticationUserService;
    
    private static final String METADATA_KEY = "REQUEST_TYPE";
    private static final String METADATA_VALUE = "metadata";
    
    @Autowired
    public BennoAuthDService(AuthenticationUserService authenticationUserService, PasswordEncoder passwordEncoder) {
    	this.bennoAuthenticationUserService = authenticationUserService;
        this.passwordEncoder = passwordEncoder;
    }
   
    @Override
    public String getType() {
    	return "benno_authd";
    }

	@Override
	public synchronized Optional<User> getUserFromAuthenticationService(String username, String password) throws AuthConnectionException, AuthNotFoundException, IOException {
		getUserWithoutPassword = false;
		return Optional.of(getUserFromBennoAuthService(username, password));
	}

	@Override
	public synchronized Optional<User> getUserFromAuthenticationService(String username) throws IOException {
		getUserWithoutPassword = true;
		// The literal none fills the password slot, both on stdin and in the encoded password
		// handed to createUser.
		return Optional.of(getUserFromBennoAuthService(username, "none"));
	}

    private User getUserFromBennoAuthService(String username, String password) throws AuthConnectionException, IOException {
        BufferedReader bennoAuthResponse = connectToBennoAuthService(username, password);
        // The response is read to its end before createUser runs, so an ERROR line or empty output
        // surfaces as an exception from readParameters here.
        User bennoUserDetails = bennoAuthenticationUserService.createUser(username, passwordEncoder.encode(password), UserParameter.readParameters(bennoAuthResponse, username));
        return bennoUserDetails;
    }

    private BufferedReader connectToBennoAuthService(String username, String password) throws IOException {
		File bennoAuthFile = new File(bennoAuthDPath);
		// A missing executable is reported as AuthNotFoundException before any process is started.
		if (!bennoAuthFile.exists()) {
			throw new AuthNotFoundException();
		}	
		String[] cmdline = { bennoAuthDPath, username };
		ProcessBuilder processBuilder = new ProcessBuilder(cmdline);
		getMetadataWithoutPasswordWhenActive(processBuilder);
		Process process = processBuilder.start();	
		return sendCredentialsToAuthService(process, username, password);
	}
	
	private void getMetadataWithoutPasswordWhenActive(ProcessBuilder processBuilder) {
		if (getUserWithoutPassword) {
			LOGGER.debug("Set {} to {}", METADATA_KEY, METADATA_VALUE);
			processBuilder.environment().put(METADATA_KEY, METADATA_VALUE);
		}
	}
	
	private BufferedReader sendCredentialsToAuthService(Process process, String username, String password) throws IOException {
		BufferedReader bennoAuthResponse = new BufferedReader(new InputStreamReader(process.getInputStream()));
		// Writes the username, a newline and the password. Closing the writer at the end of this
		// block closes the child's stdin, so it sees end of input. The caller reads stdout
		// afterwards through the returned reader.
		try (BufferedWriter bennoAuthStdinInput = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()))) {
			bennoAuthStdinInput.write(username);
			bennoAuthStdinInput.newLine();
			bennoAuthStdinInput.write(password);
			try {
				LOGGER.debug("Send login request for {} to benno_auth.d service {}", username, bennoAuthDPath);
				bennoAuthStdinInput.flush();
			} catch (AccessControlException ex) {
				throw new AccessControlException("The service benno_auth.d cannot be executed because of missing rights");
			}
		}
		return bennoAuthResponse;
	}

}
