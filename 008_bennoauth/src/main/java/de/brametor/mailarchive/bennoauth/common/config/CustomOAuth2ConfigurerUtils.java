/*
 * Three lookups feed the authorization server configuration: the authorization service, the client
 * repository and the token generator. Each first asks the HttpSecurity's shared objects. On a miss
 * it takes the bean from the ApplicationContext, or for the generator builds one from beans, and
 * stores the result as a shared object, so later calls during the same build return that instance.
 * The ApplicationContext must already be a shared object, or the miss path throws a
 * NullPointerException.
 */
package de.brametor.mailarchive.bennoauth.common.config;

import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.proc.SecurityContext;

import org.springframework.context.ApplicationContext;
import org.springframework.core.ResolvableType;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.oauth2.core.OAuth2Token;
import org.springframework.security.oauth2.jwt.NimbusJwtEncoder;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository;
import org.springframework.security.oauth2.server.authorization.token.DelegatingOAuth2TokenGenerator;
import org.springframework.security.oauth2.server.authorization.token.JwtEncodingContext;
import org.springframework.security.oauth2.server.authorization.token.JwtGenerator;
import org.springframework.security.oauth2.server.authorization.token.OAuth2AccessTokenGenerator;
import org.springframework.security.oauth2.server.authorization.token.OAuth2RefreshTokenGenerator;
import org.springframework.security.oauth2.server.authorization.token.OAuth2TokenCustomizer;
import org.springframework.security.oauth2.server.authorization.token.OAuth2TokenGenerator;

/**
 * Gets the authorization server's parts from the {@link HttpSecurity} being built, else from the
 * application context, and shares them on it so the library's configurers use the same instances.
 */
public final class CustomOAuth2ConfigurerUtils {

    /**
     * No instances; all members are static.
     */
    private CustomOAuth2ConfigurerUtils() {
    }

    public static OAuth2AuthorizationService getAuthorizationService(HttpSecurity httpSecurity) {
        return getShared(httpSecurity, OAuth2AuthorizationService.class);
    }

    public static RegisteredClientRepository getRegisteredClientRepository(HttpSecurity httpSecurity) {
        return getShared(httpSecurity, RegisteredClientRepository.class);
    }

    /**
     * JWTs (access and ID tokens) are signed with the JWK source bean and pass the
     * {@code OAuth2TokenCustomizer<JwtEncodingContext>} bean; refresh tokens are opaque.
     */
    @SuppressWarnings("unchecked")
    public static OAuth2TokenGenerator<? extends OAuth2Token> getTokenGenerator(HttpSecurity httpSecurity) {
        OAuth2TokenGenerator<? extends OAuth2Token> tokenGenerator = httpSecurity.getSharedObject(OAuth2TokenGenerator.class);
        if (tokenGenerator == null) {
            ApplicationContext context = httpSecurity.getSharedObject(ApplicationContext.class);
            // getObject fails unless exactly one JWKSource<SecurityContext> bean is available, so
            // that bean is required; the customizer below is optional.
            JWKSource<SecurityContext> jwkSource = (JWKSource<SecurityContext>) context.getBeanProvider(
                    ResolvableType.forClassWithGenerics(JWKSource.class, SecurityContext.class)).getObject();
            JwtGenerator jwtGenerator = new JwtGenerator(new NimbusJwtEncoder(jwkSource));
            OAuth2TokenCustomizer<JwtEncodingContext> jwtCustomizer = (OAuth2TokenCustomizer<JwtEncodingContext>) context.getBeanProvider(
                    ResolvableType.forClassWithGenerics(OAuth2TokenCustomizer.class, JwtEncodingContext.class)).getIfUnique();
            if (jwtCustomizer != null) {
                jwtGenerator.setJwtCustomizer(jwtCustomizer);
            }
            // The delegating generator tries its generators in this order and uses the first one
            // that yields a token for the requested token type.
            tokenGenerator = new DelegatingOAuth2TokenGenerator(jwtGenerator, new OAuth2AccessTokenGenerator(), new OAuth2RefreshTokenGenerator());
            // Stored so the next call, and library configurers reading the same key, reuse this
            // generator instead of building another.
            httpSecurity.setSharedObject(OAuth2TokenGenerator.class, tokenGenerator);
        }
        return tokenGenerator;
    }

    private static <T> T getShared(HttpSecurity httpSecurity, Class<T> type) {
        T object = httpSecurity.getSharedObject(type);
        if (object == null) {
            // getBean throws when the context has no single bean of the type, so a miss never
            // stores null.
            object = httpSecurity.getSharedObject(ApplicationContext.class).getBean(type);
            httpSecurity.setSharedObject(type, object);
        }
        return object;
    }
}
