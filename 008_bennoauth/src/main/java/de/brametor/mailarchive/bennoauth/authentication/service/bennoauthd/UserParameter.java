/*
 * Turns the external service's stdout into a BennoUserParameter, one line at a time. Each line's
 * first space-separated word is the key, and the rest after that space is the value, passed on
 * through setParameter.
 */
package de.brametor.mailarchive.bennoauth.authentication.service.bennoauthd;

import de.brametor.mailarchive.bennoauth.authentication.BennoUserParameter;

import java.io.BufferedReader;
import java.io.IOException;
import java.security.AccessControlException;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

public class UserParameter {

	private static final Logger LOGGER = LogManager.getLogger(UserParameter.class);
	
	private static final String ERROR = "ERROR";
	private static final String REMOVE_PATTERN = " .*";

	private UserParameter() {
		
	}
	
	/**
	 * Reads stdout to the end. A line starting with ERROR rejects the user, and no output at all is
	 * reported as missing execute rights. Returns null if a NullPointerException occurs while
	 * reading.
	 */
	public static BennoUserParameter readParameters(BufferedReader bennoUserParameters, String username) throws IOException {
		boolean paramsExists = false;
		String bennoAuthResponseKey = "";
		BennoUserParameter bennoUserParameter = new BennoUserParameter();
		try {
			LOGGER.debug("Start to determine values from benno_auth.d service for user {}", username);
			String bennoAuthResponseLine;
			while ((bennoAuthResponseLine = bennoUserParameters.readLine()) != null) {
				// Any line, even an empty one, counts as output for the missing-rights check after
				// the loop.
				paramsExists = true;			
				// Matches ERROR only at the start of the line, not inside a value.
				if (bennoAuthResponseLine.startsWith(ERROR)) {
					throw new UsernameNotFoundException("Cannot find user " + username + " in benno_auth.d service");
				}
				bennoAuthResponseKey = bennoAuthResponseLine.replaceAll(REMOVE_PATTERN, "");			
				LOGGER.debug("Line : {} ", bennoAuthResponseLine);
				Map<String, String> bennoAuthResponse = splitBennoAuthResponseLine (bennoAuthResponseLine, bennoAuthResponseKey);
				bennoUserParameter.setParameter(bennoAuthResponseKey, bennoAuthResponse.get(bennoAuthResponseKey));
			}
		} catch (NullPointerException ex) {
			LOGGER.error("The BufferedReader for determining the user parameters is empty.", ex);
			return null;
		}
		if (!paramsExists) {
			throw new AccessControlException("The service benno_auth.d cannot be executed because of missing rights");
		}
		return bennoUserParameter;
	}

	private static Map<String, String> splitBennoAuthResponseLine(String bennoAuthResponseLine, String bennoAuthKey) {
		int bennoParameterKeyStartIndex = bennoAuthResponseLine.indexOf(bennoAuthKey);
		int bennoParameterValueStartIndex = bennoParameterKeyStartIndex + bennoAuthKey.length();
		Map<String, String> splitBennoAuthResponseLine = new HashMap<>();
		String parameterKey = bennoAuthResponseLine.substring(bennoParameterKeyStartIndex, bennoParameterValueStartIndex);
		String parameterValue = bennoAuthResponseLine.substring(Math.min(bennoParameterValueStartIndex+1, bennoAuthResponseLine.length()));
		LOGGER.debug("Key : {} , Value : {}", parameterKey, parameterValue);
		splitBennoAuthResponseLine.put(parameterKey, parameterValue);
		return splitBennoAuthResponseLine;
	}

}
