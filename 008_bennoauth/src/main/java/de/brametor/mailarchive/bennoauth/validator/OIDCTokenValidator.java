/*
 * Validates an OIDC ID token for one registered client in two independent checks. The constructor
 * only parses the token string. checkTokenClaims turns the parsed token into a Spring Jwt and
 * applies OidcIdTokenValidator for that client registration. checkTokenSignature builds a Nimbus
 * processor that verifies the signature against the provider's JWK set and checks the issuer and
 * required claims. Both checks return true on success and report each failure as
 * OAuth2AuthenticationException, so callers never receive false.
 */
package de.brametor.mailarchive.bennoauth.validator;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.jwk.source.RemoteJWKSet;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.DefaultJOSEObjectTypeVerifier;
import com.nimbusds.jose.proc.JWSKeySelector;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.JWTParser;

import com.nimbusds.jwt.proc.ConfigurableJWTProcessor;
import com.nimbusds.jwt.proc.DefaultJWTClaimsVerifier;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;

import org.springframework.security.oauth2.client.oidc.authentication.OidcIdTokenValidator;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2TokenValidatorResult;
import org.springframework.security.oauth2.jwt.Jwt;

public class OIDCTokenValidator implements TokenValidator {

    private ClientRegistration clientRegistration;
    private ConfigurableJWTProcessor<SecurityContext> jwtProcessor;
    private JWT oidcToken;
    private String token;

    public OIDCTokenValidator(final ClientRegistrationRepository clientRegistrationRepository, final String token, final String clientId) {
        // The clientId argument is used as the registration id for the repository lookup.
        this.clientRegistration = clientRegistrationRepository.findByRegistrationId(clientId);
        this.token = token;
        try {
            // Parsing only splits and decodes the token; no signature or claim is checked here, so
            // the parsed token is not yet verified.
            this.oidcToken = JWTParser.parse(this.token);
        } catch (ParseException ex) {
            throw new OAuth2AuthenticationException("The oidc token is not valid. " + ex.getMessage());
        }
    }

    @Override
    public boolean checkTokenClaims() {
        final OidcIdTokenValidator oidcIdTokenValidator = new OidcIdTokenValidator(clientRegistration);
        try {
            // Nimbus dates are in milliseconds and are truncated to whole seconds, so an issue
            // time of 1234567 ms becomes 1234 s.
            final Jwt jwt = new Jwt(
                    oidcToken.getParsedString(),
                    Instant.ofEpochSecond(oidcToken.getJWTClaimsSet().getIssueTime().getTime() / 1000),
                    Instant.ofEpochSecond(oidcToken.getJWTClaimsSet().getExpirationTime().getTime() / 1000),
                    oidcToken.getHeader().toJSONObject(),
                    new LinkedHashMap<>(oidcToken.getJWTClaimsSet().getClaims())
            );
            // Spring's validator checks the claims against this registration, such as the issuer,
            // the audience containing the client id, and the expiry.
            final OAuth2TokenValidatorResult result = oidcIdTokenValidator.validate(jwt);
            if (result.hasErrors()) {
                throw new OAuth2AuthenticationException("The oidc token is not valid. " + result.getErrors().toString());
            } else {
                return true;
            }
        } catch (ParseException ex) {
            throw new OAuth2AuthenticationException("Can't parse oidc token. " + ex.getMessage());
        }
    }

    /**
     * Builds a new processor on each signature check. The processor expects a "jwt" type header
     * and fetches verification keys from the provider's JWK set URI.
     */
    private void initJwtProcessor() throws MalformedURLException, ParseException {
        this.jwtProcessor = new DefaultJWTProcessor<>();
        jwtProcessor.setJWSTypeVerifier(new DefaultJOSEObjectTypeVerifier<SecurityContext>(new JOSEObjectType("jwt")));

        final JWKSource<SecurityContext> keySource =
                new RemoteJWKSet<>(new URL(clientRegistration.getProviderDetails().getJwkSetUri()));

        final JWSKeySelector<SecurityContext> keySelector =
                new JWSVerificationKeySelector<>(new HashSet<JWSAlgorithm>(JWSAlgorithm.Family.SIGNATURE), keySource);
        jwtProcessor.setJWSKeySelector(keySelector);

        // The issuer must equal the provider's issuer URI and sub, iat and exp must be present;
        // the default verifier also rejects expired tokens.
        jwtProcessor.setJWTClaimsSetVerifier(new DefaultJWTClaimsVerifier<>(
                new JWTClaimsSet.Builder()
                        .issuer(clientRegistration.getProviderDetails().getIssuerUri())
                        .build(),
                new HashSet<>(Arrays.asList("sub", "iat", "exp"))
        ));
    }

    @Override
    public boolean checkTokenSignature() {
        try {
            initJwtProcessor();
            // The raw string is processed again rather than the parsed oidcToken; no security
            // context is needed, so null is passed.
            jwtProcessor.process(token, null);
            return true;
        } catch (BadJOSEException | RuntimeException | JOSEException | MalformedURLException | ParseException ex) {
            throw new OAuth2AuthenticationException("Can't validate oidc token. " + ex.getMessage());
        }
    }
}
