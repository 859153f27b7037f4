package de.brametor.mailarchive.bennoauth.fid;

import de.brametor.mailarchive.bennoauth.common.utils.ClaimUtils;
import de.brametor.mailarchive.bennoauth.user.UserRepository;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.oauth2.core.oidc.OidcIdToken;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;
import org.springframework.security.oauth2.core.user.OAuth2User;
import org.springframework.security.oauth2.jwt.JwtClaimsSet;
import org.springframework.security.oauth2.server.authorization.token.JwtEncodingContext;
import org.springframework.security.oauth2.server.authorization.token.OAuth2TokenCustomizer;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * For each requested token this class looks up the username of the user logging in in Benno_Auth. If the user is
 * present his/her username and role will be inserted into the JWT. For ID tokens all found user claims are added
 * as well.
 */
@Component
public final class FederatedIdentityOAuth2TokenCustomizer implements OAuth2TokenCustomizer<JwtEncodingContext> {
    UserRepository userRepository;
    private static final String ROLE = "role";
    private static final String BENNO_LOGIN_IDENTIFIER = "preferred_username";
    private static final String IDP_IDENTIFIER = "idp";
    private static final String USERNAME = "username";

    /**
     * Constructor for the FederatedIdentityOAuth2TokenCustomizer class.
     *
     * @param userRepository The repository that checks if a user exists or not. If a user exists in the repository
     *                       its claims can be extracted and will be added to the JWT.
     */
    @Autowired
    public FederatedIdentityOAuth2TokenCustomizer(UserRepository userRepository) {
        this.userRepository = userRepository;
    }


    @Override
    public void customize(JwtEncodingContext context) {
        Assert.notNull(context, "JwtEncodingContext cannot be null");

        String tokenType = context.getTokenType().getValue();
        JwtClaimsSet.Builder claimsBuilder = context.getClaims();

        // Stays empty when no name is found. Then only an id_token changes: it gets an empty
        // "user" claim.
        Map<String, Object> bennoUserClaims = new HashMap<>();
        String name = "";
        if (context.getPrincipal() instanceof OAuth2AuthenticationToken) {
            name = getUsernameFromOAuth2AuthenticationToken((OAuth2AuthenticationToken) context.getPrincipal());
        } else if (context.getPrincipal() instanceof UsernamePasswordAuthenticationToken) {
            name = getUsernameFromUsernamePasswordAuthenticationToken((UsernamePasswordAuthenticationToken) context.getPrincipal());
        }

        // An empty name means an unknown principal type, or an IdP login without
        // preferred_username, and then the database is not queried.
        if (!name.isEmpty()) {
            bennoUserClaims = ClaimUtils.getClaimsFromDatabase(name, userRepository);

        }
        buildClaimsBuilder(claimsBuilder, bennoUserClaims, tokenType);
    }

    private String getUsernameFromOAuth2AuthenticationToken(OAuth2AuthenticationToken oAuth2AuthenticationToken) {
        // Only registration ids containing "idp" are looked up: "my-idp" matches, "external"
        // yields an empty name.
        if (oAuth2AuthenticationToken.getAuthorizedClientRegistrationId().contains(IDP_IDENTIFIER)) {
            Map<String, Object> thirdPartyClaims = extractClaims(oAuth2AuthenticationToken);
            if (thirdPartyClaims.containsKey(BENNO_LOGIN_IDENTIFIER)) {
                // The claim value is stringified, so a non-string preferred_username is still used
                // as a login name.
                return thirdPartyClaims.get(BENNO_LOGIN_IDENTIFIER).toString();
            }
        }
        return "";
    }

    private String getUsernameFromUsernamePasswordAuthenticationToken
            (UsernamePasswordAuthenticationToken usernamePasswordAuthenticationToken) {
        return usernamePasswordAuthenticationToken.getName();
    }

    private void buildClaimsBuilder(JwtClaimsSet.Builder claimsBuilder, Map<String, Object> bennoUserClaims, String tokenType) {
        // "name" and "sub" both become the stored username, overwriting any "sub" already in the
        // claims builder.
        if (bennoUserClaims.containsKey(USERNAME)) {
            claimsBuilder.claim("name", bennoUserClaims.get(USERNAME));
            claimsBuilder.claim("sub", bennoUserClaims.get(USERNAME));
        }
        if (bennoUserClaims.containsKey(ROLE)) {
            claimsBuilder.claim(ROLE, bennoUserClaims.get(ROLE));
        }
        // Access tokens get only name, sub and role. The full claim map goes into ID tokens only,
        // under "user".
        if (tokenType.equals("id_token")) {
            claimsBuilder.claim("user", bennoUserClaims);
        }
    }

    /**
     * OIDC and plain OAuth2 principals provide the claims in different ways, therefore both
     * variants are taken into account. The claims are taken either from the oidcUser's ID token
     * or from the oauth2User's attributes.
     *
     * @param principal holds differently structured claims depending if registered OpenId Connect provider or not.
     * @return All claims made about the authenticated entity.
     */
    private Map<String, Object> extractClaims(Authentication principal) {
        // Stays empty when the principal is neither type, so the containsKey lookup fails and no
        // name is used.
        Map<String, Object> claims = Collections.emptyMap();
        if (principal.getPrincipal() instanceof OidcUser) {
            OidcIdToken idToken = ((OidcUser) principal.getPrincipal()).getIdToken();
            claims = idToken.getClaims();
        } else if (principal.getPrincipal() instanceof OAuth2User) {
            OAuth2User oauth2User = (OAuth2User) principal.getPrincipal();
            claims = oauth2User.getAttributes();
        }
        // Returns a fresh mutable map, not the token's own claims or attributes.
        return new HashMap<>(claims);
    }
}
