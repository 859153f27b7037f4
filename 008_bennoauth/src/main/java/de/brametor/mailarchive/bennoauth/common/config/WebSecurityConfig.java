package de.brametor.mailarchive.bennoauth.common.config;

import de.brametor.mailarchive.bennoauth.authentication.CustomAuthenticationProvider;
import de.brametor.mailarchive.bennoauth.fid.FederatedIdentityConfigurer;
import de.brametor.mailarchive.bennoauth.user.UserRepositoryOAuth2UserHandler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.web.cors.CorsConfigurationSource;

/**
 * Default security configuration of {@link HttpSecurity} for the requests outside the oAuth2 endpoints.
 * The login page is accessible without authentication, all other requests require an authenticated user.
 */
@EnableWebSecurity
public class WebSecurityConfig {

    /**
     * Handles the user login authentication
     */
    private CustomAuthenticationProvider authProvider;

    /**
     * handles users which are authenticated via external oauth2 provider
     */
    private UserRepositoryOAuth2UserHandler userRepositoryOAuth2UserHandler;

    /**
     * handles federated identity
     */
    private FederatedIdentityConfigurer federatedIdentityConfigurer;

    /**
     * handles incoming cors servlet requests from browsers
     */
    private CorsConfigurationSource corsConfigurationSource;

    /**
     * The CORS source is the bean defined in AuthorizationServerConfig, so both chains use one
     * policy.
     */
    @Autowired
    public WebSecurityConfig(CustomAuthenticationProvider authProvider, UserRepositoryOAuth2UserHandler userRepositoryOAuth2UserHandler, FederatedIdentityConfigurer federatedIdentityConfigurer, CorsConfigurationSource corsConfigurationSource) {
        this.authProvider = authProvider;
        this.userRepositoryOAuth2UserHandler = userRepositoryOAuth2UserHandler;
        this.federatedIdentityConfigurer = federatedIdentityConfigurer;
        this.corsConfigurationSource = corsConfigurationSource;
    }

    @Autowired
    protected void configure(AuthenticationManagerBuilder auth) {
        auth.authenticationProvider(authProvider);
    }

    @Bean
    SecurityFilterChain defaultSecurityFilterChain(HttpSecurity http) throws Exception {
        // /login must stay permitted. Otherwise the redirect to the login page would itself
        // require authentication and loop.
        http
                // apply the CORS configuration
                .cors().configurationSource(corsConfigurationSource).and()
                .authorizeRequests(authorizeRequests ->
                        authorizeRequests.mvcMatchers("/login").permitAll()
                                .anyRequest().authenticated()
                )
                .formLogin(formLogin -> formLogin.loginPage("/login"))
                .apply(federatedIdentityConfigurer.oauth2UserHandler(userRepositoryOAuth2UserHandler));

        return http.build();
    }
}
