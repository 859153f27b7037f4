/*
 * Builds the OIDC userinfo response by copying the caller's JWT claims and adding a "user" map of
 * archive claims and a top-level "role". The archive claims come first from the authentication
 * service chosen by AuthenticationFactory. When that service returns an empty map or fails with a
 * not-found, connection or I/O error, they come from the user repository alone. When the service
 * does answer, its "containers" and "mails" lists are extended with the repository's entries.
 */
package de.brametor.mailarchive.bennoauth.userinfo;

import de.brametor.mailarchive.bennoauth.authentication.service.AuthenticationFactory;
import de.brametor.mailarchive.bennoauth.common.utils.ClaimUtils;
import de.brametor.mailarchive.bennoauth.exception.AuthConnectionException;
import de.brametor.mailarchive.bennoauth.exception.AuthNotFoundException;
import de.brametor.mailarchive.bennoauth.user.UserRepository;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.oauth2.core.oidc.OidcUserInfo;
import org.springframework.security.oauth2.server.authorization.oidc.authentication.OidcUserInfoAuthenticationContext;
import org.springframework.security.oauth2.server.authorization.oidc.authentication.OidcUserInfoAuthenticationToken;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class Userinfo {

    private static final Logger LOGGER = LogManager.getLogger(Userinfo.class);
    private final UserRepository userRepository;
    /**
     * Claim keys whose list values are merged from the authentication service and the database, in
     * that order.
     */
    private static final List<String> AUTH_ELEMENTS = Arrays.asList("containers", "mails");
    private static final String USER_CLAIM = "user";
    private static final String ROLE_CLAIM = "role";

    @Autowired
    public Userinfo(UserRepository userRepository) {
        this.userRepository = userRepository;
    }

    /**
     * Get or create OidcClaims for OidcIdToken
     *
     * @param oidcUserInfoAuthenticationContext OidcUserInfoAuthenticationContext with OidcUserInfoAuthenticationToken and OidcUserInfo
     * @return OidcUserInfo object
     */
    public OidcUserInfo getOidcClaims(final OidcUserInfoAuthenticationContext oidcUserInfoAuthenticationContext) {
        Assert.notNull(oidcUserInfoAuthenticationContext, "oidcUserInfoAuthenticationContext cannot be null");
        final JwtAuthenticationToken jwtAuthenticationToken = getJwtAuthenticationToken(oidcUserInfoAuthenticationContext);
        // The token's "name" attribute is the lookup key for both claim sources.
        final String username = jwtAuthenticationToken.getTokenAttributes().get("name").toString();
        // Copied into a new HashMap so the puts below change only this response and not the
        // token's own claim map.
        final Map<String, Object> claims = new HashMap<>(jwtAuthenticationToken.getToken().getClaims());
        final Map<String, Object> bennoUserClaims = getBennoUserClaims(username);
        claims.put(USER_CLAIM, bennoUserClaims);
        // Role is exposed both nested inside "user" and at top level; it is null when the archive
        // claims have no "role" key.
        claims.put(ROLE_CLAIM, bennoUserClaims.get("role"));
        LOGGER.debug("Create OIDC Token for response with following data {} ", claims.toString());
        return new OidcUserInfo(claims);
    }

    /**
     * Returns the service claims merged with the database lists. It returns the database claims
     * alone when the service yields an empty map or throws one of the three caught exceptions; any
     * other exception propagates to the caller.
     */
    private Map<String, Object> getBennoUserClaims(final String username) {
        Map<String, Object> bennoUserClaims = new HashMap<>();
        try {
            bennoUserClaims = getUserClaimsFromAuthService(username);
            if (bennoUserClaims.isEmpty()) {
                bennoUserClaims = ClaimUtils.getClaimsFromDatabase(username, userRepository);
            } else {
                final Map<String, Object> bennoUserClaimsDatabase = getUserClaimsFromAuthDatabase(username);
                setElementsFromAuthDatabaseToBennoUserClaims(bennoUserClaims, bennoUserClaimsDatabase);
            }
        } catch (AuthNotFoundException | AuthConnectionException | IOException ex) {
            bennoUserClaims = ClaimUtils.getClaimsFromDatabase(username, userRepository);
        }
        return bennoUserClaims;
    }

    private JwtAuthenticationToken getJwtAuthenticationToken(final OidcUserInfoAuthenticationContext oidcUserInfoAuthenticationContext) {
        final OidcUserInfoAuthenticationToken authentication = oidcUserInfoAuthenticationContext.getAuthentication();
        // The cast assumes the userinfo request was authenticated with a bearer JWT; any other
        // principal type throws ClassCastException.
        return (JwtAuthenticationToken) authentication.getPrincipal();
    }

    private Map<String, Object> getUserClaimsFromAuthService(final String username) throws IOException {
        return ClaimUtils.getClaimsFromAuthService(username, userRepository, AuthenticationFactory.getAuthenticationService());
    }

    private Map<String, Object> getUserClaimsFromAuthDatabase(final String username) {
        return ClaimUtils.getClaimsFromDatabase(username, userRepository);
    }

    /**
     * Changes bennoUserClaims in place. For each key in AUTH_ELEMENTS the service list comes
     * first, then the database list, and duplicates are kept: service containers ["a"] and
     * database ["a","b"] give ["a","a","b"].
     */
    private void setElementsFromAuthDatabaseToBennoUserClaims(final Map<String, Object> bennoUserClaims, final Map<String, Object> bennoUserClaimsDatabase) {
        for (String claimToAddElement : AUTH_ELEMENTS) {
            final List<String> claimsToAdd = new ArrayList<>();
            if (bennoUserClaims.containsKey(claimToAddElement)) {
                try {
                    // A value that is not a list stops the copy with a ClassCastException, which
                    // is only logged, so the list keeps whatever was added before the failure.
                    claimsToAdd.addAll((List<String>) bennoUserClaims.get(claimToAddElement));
                    claimsToAdd.addAll((List<String>) bennoUserClaimsDatabase.get(claimToAddElement));
                } catch (ClassCastException ex) {
                    LOGGER.warn("Cannot add claims to oidc token", ex);
                }
            }
            // Runs even when the service map lacked the key, so a key missing from the service
            // claims ends up as an empty list.
            bennoUserClaims.put(claimToAddElement, claimsToAdd);
        }
    }
}
