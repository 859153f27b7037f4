package de.brametor.mailarchive.bennoauth.common.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.proc.SecurityContext;

import de.brametor.mailarchive.bennoauth.authentication.CustomOAuth2AuthorizationCodeAuthenticationProvider;
import de.brametor.mailarchive.bennoauth.authentication.CustomOAuth2RefreshTokenAuthenticationProvider;
import de.brametor.mailarchive.bennoauth.client.Client;
import de.brametor.mailarchive.bennoauth.client.utils.ClientYmlReader;
import de.brametor.mailarchive.bennoauth.common.mixin.JsonArrayMixin;
import de.brametor.mailarchive.bennoauth.common.mixin.LongMixin;
import de.brametor.mailarchive.bennoauth.common.utils.KeyGeneratorUtils;
import de.brametor.mailarchive.bennoauth.exception.MissingParameterException;
import de.brametor.mailarchive.bennoauth.fid.FederatedIdentityConfigurer;
import de.brametor.mailarchive.bennoauth.userinfo.Userinfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.jackson2.SecurityJackson2Modules;
import org.springframework.security.oauth2.core.OAuth2Token;
import org.springframework.security.oauth2.core.oidc.OidcUserInfo;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.server.authorization.JdbcOAuth2AuthorizationConsentService;
import org.springframework.security.oauth2.server.authorization.JdbcOAuth2AuthorizationService;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationConsentService;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2ClientCredentialsAuthenticationProvider;
import org.springframework.security.oauth2.server.authorization.client.JdbcRegisteredClientRepository;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository;
import org.springframework.security.oauth2.server.authorization.config.annotation.web.configuration.OAuth2AuthorizationServerConfiguration;
import org.springframework.security.oauth2.server.authorization.config.annotation.web.configurers.OAuth2AuthorizationServerConfigurer;
import org.springframework.security.oauth2.server.authorization.jackson2.OAuth2AuthorizationServerJackson2Module;
import org.springframework.security.oauth2.server.authorization.oidc.authentication.OidcUserInfoAuthenticationContext;
import org.springframework.security.oauth2.server.authorization.settings.AuthorizationServerSettings;
import org.springframework.security.oauth2.server.authorization.token.OAuth2TokenGenerator;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.CorsConfigurationSource;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;

/**
 * This class initializes the OAuth 2.0 endpoints used by the authorization server.
 */
@Configuration
public class AuthorizationServerConfig {

    /** The logger. */
    private static final Logger LOGGER = LogManager.getLogger(AuthorizationServerConfig.class);

    /**
     * Sets the issuer for the provider.
     */
    @Value("${benno.provider.issuer}")
    private String bennoProviderIssuer;

    /**
     * Provides OpenID Connect 1.0-specific values.
     */
    private Userinfo userinfo;

    /** Allowed cross origin urls for cors requests from browsers */
    @Value("${benno.cors.cross-origin-urls:#{null}}") // if no urls are defined set null
    private String[] crossOrignUrls;

    /** Handles oauth2 authorization_code authentication */
    private static CustomOAuth2AuthorizationCodeAuthenticationProvider authorizationCodeAuthenticationProvider;

    /** Handles oauth2 refresh_token authentication */
    private static CustomOAuth2RefreshTokenAuthenticationProvider refreshTokenAuthenticationProvider;

    /** Defines an endpoint for the custom consent page */
    private static final String CUSTOM_CONSENT_PAGE_URI = "/oauth2/consent";

    /**
     * Userinfo is held here so the OIDC user info mapper can resolve claims per request.
     */
    @Autowired
    public AuthorizationServerConfig(Userinfo userinfo) {
        this.userinfo = userinfo;
    }

    /**
     * Register custom authentication providers for oauth2 endpoints.
     *
     * @param httpSecurity the http security
     * @return the consumer of registered authentication providers
     */
    private static Consumer<List<AuthenticationProvider>> createDefaultAuthenticationProviders(HttpSecurity httpSecurity) {
        // The two custom providers are stored in static fields. securityFilterChain reads
        // authorizationCodeAuthenticationProvider right after this method returns, so this method
        // must run first or the token endpoint gets null.
        List<AuthenticationProvider> authenticationProviders = new ArrayList<>();

        // Both services come from the HttpSecurity being built, so all three providers share the
        // same authorization store and token generator.
        OAuth2AuthorizationService authorizationService = CustomOAuth2ConfigurerUtils.getAuthorizationService(httpSecurity);
        OAuth2TokenGenerator<? extends OAuth2Token> tokenGenerator = CustomOAuth2ConfigurerUtils.getTokenGenerator(httpSecurity);

        // produce custom authorization_code provider
        authorizationCodeAuthenticationProvider = new CustomOAuth2AuthorizationCodeAuthenticationProvider(authorizationService, tokenGenerator);
        authenticationProviders.add(authorizationCodeAuthenticationProvider);

        // produce custom refresh_token provider
        refreshTokenAuthenticationProvider = new CustomOAuth2RefreshTokenAuthenticationProvider(authorizationService, tokenGenerator, CustomOAuth2ConfigurerUtils.getRegisteredClientRepository(httpSecurity));
        // This provider also needs the client repository, unlike the other two.
        authenticationProviders.add(refreshTokenAuthenticationProvider);

        // produce client_credentials provider
        OAuth2ClientCredentialsAuthenticationProvider clientCredentialsAuthenticationProvider = new OAuth2ClientCredentialsAuthenticationProvider(authorizationService, tokenGenerator);
        authenticationProviders.add(clientCredentialsAuthenticationProvider);

        // no-op consumer over the collected providers
        Consumer<List<AuthenticationProvider>> authenticationProvidersConsumer = authenticationProviders1 -> {};
        // The consumer does nothing with the list; the providers take effect through the static
        // fields and the httpSecurity registration below.
        authenticationProvidersConsumer.accept(authenticationProviders);

        // register the refresh_token provider with http security as well
        httpSecurity.authenticationProvider(refreshTokenAuthenticationProvider);

        return authenticationProvidersConsumer;
    }

    /**
     * Define an authorization service that manages oauth2 authorizations.
     *
     * @param jdbcTemplate             for db access
     * @param registeredClientRepository repository for registered clients
     * @param objectMapper             the object mapper used by the row mapper
     * @return the authorization service
     */
    @Bean
    public OAuth2AuthorizationService authorizationService(JdbcTemplate jdbcTemplate, RegisteredClientRepository registeredClientRepository, ObjectMapper objectMapper) {

        // The default row mapper is replaced so that reading authorizations uses the object mapper
        // configured below.
        JdbcOAuth2AuthorizationService authorizationService = new JdbcOAuth2AuthorizationService(jdbcTemplate, registeredClientRepository);
        JdbcOAuth2AuthorizationService.OAuth2AuthorizationRowMapper rowMapper =
                new JdbcOAuth2AuthorizationService.OAuth2AuthorizationRowMapper(registeredClientRepository);

        /**
         * Configures {@link JdbcOAuth2AuthorizationService} for storing and retrieving {@link OAuth2Authorization}
         * to handle {@code accessTokenClaims} and {@code refreshTokenClaims}
         */
        ClassLoader classLoader = JdbcOAuth2AuthorizationService.class.getClassLoader();
        // These registrations are made on a copy of the injected ObjectMapper, so other users of
        // that bean do not see these modules and mixins.
        objectMapper = objectMapper.copy();
        objectMapper.registerModules(SecurityJackson2Modules.getModules(classLoader));
        objectMapper.registerModule(new OAuth2AuthorizationServerJackson2Module());
        // Claims holding Long or JSONArray values are stored as JSON; these mixins let them be
        // read back from a stored authorization.
        objectMapper.addMixIn(Long.class, LongMixin.class);
        objectMapper.addMixIn(JSONArray.class, JsonArrayMixin.class);

        // Without this call the row mapper keeps its own mapper and ignores the modules registered
        // above.
        rowMapper.setObjectMapper(objectMapper);
        authorizationService.setAuthorizationRowMapper(rowMapper);
        return authorizationService;
    }

    /**
     * Creates a password encoder as a spring bean.
     *
     * @return the password encoder
     */
    @Bean
    public PasswordEncoder passwordEncoder() {
        // The 2y variant with strength 10 means 2^10 = 1024 key expansion rounds per hash. Each
        // encoded hash records its own cost, so changing the strength affects only new hashes.
        return new BCryptPasswordEncoder(BCryptPasswordEncoder.BCryptVersion.$2Y, 10);
    }

    /**
     * Creates provider settings as a spring bean.
     *
     * @return the provider settings
     */
    @Bean
    public AuthorizationServerSettings providerSettings() {
        // The issuer comes from benno.provider.issuer; startup fails if the property is missing
        // because it has no default.
        AuthorizationServerSettings authorizationServerSettings =
                AuthorizationServerSettings.builder()
                        .issuer(bennoProviderIssuer)
                        .build();

        return authorizationServerSettings;
    }

    /**
     * Creates a consent service for persisting authorization consents.
     *
     * @param jdbcTemplate             for db access
     * @param registeredClientRepository repository for registered clients
     * @return the consent service
     */
    @Bean
    public OAuth2AuthorizationConsentService authorizationConsentService(JdbcTemplate jdbcTemplate, RegisteredClientRepository registeredClientRepository) {
        // Consents are persisted through the same JdbcTemplate as authorizations and clients.
        return new JdbcOAuth2AuthorizationConsentService(jdbcTemplate, registeredClientRepository);
    }

    /**
     * Creates a default security filter chain for the protocol endpoints of the
     * OAuth 2.0 Authorization Server.
     *
     * @param http the http
     * @param federatedIdentityConfigurer the federated identity configurer
     * @return the security filter chain
     */
    @Bean
    @Order(Ordered.HIGHEST_PRECEDENCE)
    public SecurityFilterChain securityFilterChain(HttpSecurity http, FederatedIdentityConfigurer federatedIdentityConfigurer) throws Exception {
        //register custom authentication providers
        createDefaultAuthenticationProviders(http);

        // The configurer is created after the providers exist so the token endpoint can be handed
        // the custom authorization_code provider.
        OAuth2AuthorizationServerConfigurer authorizationServerConfigurer = new OAuth2AuthorizationServerConfigurer();

        // Authorization code requests go to the custom provider, and authorization requests that
        // need consent are sent to the custom consent page.
        authorizationServerConfigurer.tokenEndpoint(tokenEndpoint ->
                        tokenEndpoint.authenticationProvider(authorizationCodeAuthenticationProvider))
                .authorizationEndpoint(authorizationEndpoint ->
                        authorizationEndpoint.consentPage(CUSTOM_CONSENT_PAGE_URI));

        // only apply this configuration on matched requests (all other authentications don't need the oauth2 parts)
        RequestMatcher endpointsMatcher = authorizationServerConfigurer
                .getEndpointsMatcher();

        // The mapper is built once here and reused for every user info request.
        Function<OidcUserInfoAuthenticationContext, OidcUserInfo> userInfoMapper = this.createUserInfoMapper();

        // The request matcher limits this chain to the protocol endpoints. Together with
        // HIGHEST_PRECEDENCE, this chain is checked before the default chain in WebSecurityConfig.
        // CSRF is skipped on these endpoints because clients post token requests without a CSRF
        // token.
        http
                .requestMatcher(endpointsMatcher)
                .authorizeRequests(authorizeRequests ->
                        authorizeRequests.anyRequest().authenticated()
                )
                .formLogin(Customizer.withDefaults())
                .csrf(csrf -> csrf.ignoringRequestMatchers(endpointsMatcher))
                .cors().configurationSource(corsConfigurationSource()).and()
                .apply(authorizationServerConfigurer)
                // Enable OpenID Connect 1.0
                .oidc(oidc -> oidc
                        .userInfoEndpoint(userInfo -> userInfo
                                .userInfoMapper(userInfoMapper)
                        )
                )
                .and()
                // Apply federated identity configurer
                .apply(federatedIdentityConfigurer);

        // enable JWT bearer token authentication
        http.oauth2ResourceServer().jwt();

        // Building the chain also applies the federated identity configurer added above.
        return http.build();
    }

    /**
     * For security reasons a cross filter is used to hand
     * the cors requests of the web server.
     * This filter allows the configured cross origin urls, or any origin if none are configured.
     *
     * @return Allowed origins for responsible URL's.
     */
    @Bean
    @Order(Ordered.HIGHEST_PRECEDENCE)
    public CorsConfigurationSource corsConfigurationSource() {
        // The same source is injected into WebSecurityConfig, so both chains share one CORS
        // policy.
        CorsConfiguration config = new CorsConfiguration();

        // The value is null when benno.cors.cross-origin-urls is not set, because the property
        // defaults to #{null}.
        if (crossOrignUrls != null) {
            // The array is copied into a mutable list before it is handed to the CORS
            // configuration.
            List<String> crossOrignList = new ArrayList<>(Arrays.asList(crossOrignUrls));
            config.setAllowedOrigins(crossOrignList);
        } else {
            // With no URLs configured, every origin is allowed.
            config.addAllowedOrigin("*");
        }
        LOGGER.debug("Add following allowed cross origin urls : {}", config.getAllowedOrigins());

        // "*" allows every HTTP method.
        config.setAllowedMethods(List.of("*"));
        config.setAllowedHeaders(List.of("*"));
        LOGGER.debug("Add following allowed methods : {}", config.getAllowedMethods());

        UrlBasedCorsConfigurationSource source = new UrlBasedCorsConfigurationSource();
        source.registerCorsConfiguration("/**", config);

        return source;
    }

    /**
     * Creates a {@link JwtDecoder} for decoding JWTs with the given key source.
     *
     * @param jwkSource the JSON Web Key source
     * @return the jwt decoder
     */
    @Bean
    public JwtDecoder jwtDecoder(JWKSource<SecurityContext> jwkSource) {
       // The decoder checks tokens with the keys from jwkSource, which are the same keys used to
       // sign them. It backs the JWT bearer authentication enabled in securityFilterChain.
       return OAuth2AuthorizationServerConfiguration.jwtDecoder(jwkSource);
    }

    /**
     * Create the userInfoMapper that resolves the OIDC claims via {@link Userinfo}.
     *
     * @return user info mapper
     */
    private Function<OidcUserInfoAuthenticationContext, OidcUserInfo> createUserInfoMapper() {
        // Claims are looked up for each request through Userinfo, not cached here.
        return context -> userinfo.getOidcClaims(context);
    }

    /**
     * Registers the clients from the client.yml in the client repository.
     *
     * @param jdbcTemplate    for db access
     * @param clientYmlReader reads the client.yml
     * @return the registered client repository
     */
    @Bean
    public RegisteredClientRepository registeredClientRepository(JdbcTemplate jdbcTemplate, ClientYmlReader clientYmlReader) throws IOException {
        JdbcRegisteredClientRepository registeredClientRepository = new JdbcRegisteredClientRepository(jdbcTemplate);
        JdbcRegisteredClientRepository.RegisteredClientParametersMapper registeredClientParametersMapper =
                new JdbcRegisteredClientRepository.RegisteredClientParametersMapper();

        registeredClientRepository.setRegisteredClientParametersMapper(registeredClientParametersMapper);

        // Every value in the map is expected to be a Client. Any other type fails the cast below
        // and stops startup.
        Map<String, Object> clients = clientYmlReader.readYmlFile();

        // Startup fails when client.yml defines no clients, since an authorization server without
        // clients cannot issue tokens.
        if (clients.isEmpty()) {
            throw new MissingParameterException("There are no clients available. Add new clients.");
        }

        // get every client from client yml file and add it to repository
        for (Map.Entry<String, Object> client : clients.entrySet()) {
            // Clients are saved in map iteration order. Two entries with the same client id end
            // with the last one saved.
            saveClientToRepository((Client) client.getValue(), registeredClientRepository);
        }
        return registeredClientRepository;
    }

    /**
     * Save a client to client repository.
     *
     * @param bennoClient             the client created with client info from client.yml
     * @param registeredClientRepository the client repository
     */
    private void saveClientToRepository(Client bennoClient, RegisteredClientRepository registeredClientRepository) {
        // Save registered oAuth2 client
        // hash clientSecret
        bennoClient.setClientSecret(passwordEncoder().encode(bennoClient.getClientSecret()));

        /**
         * Set id to existing client.
         * If repository saves a client with an existing id this client is been modified.
         * If the id doesn't exist in repository this new client is added to client repository
         */
        RegisteredClient registeredClient = registeredClientRepository.findByClientId(bennoClient.getClientId());
        // Reusing the stored id makes save update the existing row instead of inserting a second
        // client with the same client id.
        if (registeredClient != null) {
            bennoClient.setIdToExistingClient(registeredClient.getId());
        }

        // Save client
        LOGGER.info("Add client {} to client repository", bennoClient.getClientId());
        // The secret from client.yml is hashed again on every start. BCrypt uses a random salt, so
        // the stored hash changes each time even when the secret does not.
        registeredClientRepository.save(bennoClient.getRegisteredClient());
    }

    /**
     * Creates a JSON Web Key source for the JSON Web Key (JWK) set
     * built from a generated RSA key and a generated EC key.
     *
     * @param keyGeneratorUtils key utils class
     * @return a JSON Web Key source
     * @throws JOSEException if the key generation fails
     */
    @Bean
    public JWKSource<SecurityContext> jwkSource(KeyGeneratorUtils keyGeneratorUtils) throws JOSEException {

        // The set holds one RSA key and one EC key, so tokens can be signed and verified with
        // either algorithm.
        List<JWK> jwkSets = new ArrayList<>();
        jwkSets.add(keyGeneratorUtils.generateRsaKey());
        jwkSets.add(keyGeneratorUtils.generateEcKey());

        JWKSet jwkSet = new JWKSet(jwkSets);

        // The set is built once. Each lookup filters that same set by the selector's criteria,
        // such as key type or key id.
        return (jwkSelector, securityContext) -> jwkSelector.select(jwkSet);
    }
}
