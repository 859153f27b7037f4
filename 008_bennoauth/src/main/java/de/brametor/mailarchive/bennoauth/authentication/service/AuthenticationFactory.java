/*
 * Picks the one authentication service to use at runtime. Spring injects every
 * AuthenticationService bean, and the post-construct step indexes them by getType. The configured
 * type name, defaulting to userinfo_auth, then selects one through the static
 * getAuthenticationService, which works only after that indexing has run.
 */
package de.brametor.mailarchive.bennoauth.authentication.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class AuthenticationFactory {
	
	private List<AuthenticationService> authenticationServices;
	private static Map<String, AuthenticationService> authenticationServiceMap = new HashMap<>();
	private static String authenticationServiceType;
	
	@Autowired 
	public AuthenticationFactory(List<AuthenticationService> authenticationServices) {
		this.authenticationServices = authenticationServices;
	}
	
	@Value("${benno.extern.auth-type:userinfo_auth}")
	public void setAuthenticationServiceTypeName(String bennoAuthType) {
		authenticationServiceType = bennoAuthType;
	}
	
    /**
     * If two services report the same type, the one later in the injected list replaces the
     * earlier one in the static map.
     */
    @PostConstruct
    public void initAuthenticationServiceCache() {
        for (AuthenticationService service: authenticationServices) {
        	authenticationServiceMap.put(service.getType(), service);
        }
    }
    
    public static AuthenticationService getAuthenticationService() {
    	AuthenticationService service = authenticationServiceMap.get(getAuthenticationServiceType());
    	// A type name with no matching service fails here rather than returning null to callers.
    	if (service == null) {
    		throw new IllegalStateException("Unknown authentication service type: " + getAuthenticationServiceType());
    	}
    	return service;
    }
    
    public static String getAuthenticationServiceType() {
    	return authenticationServiceType;
    }

}
