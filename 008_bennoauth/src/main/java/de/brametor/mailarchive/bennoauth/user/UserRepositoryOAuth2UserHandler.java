/*
 * Runs after an OAuth2 login to make sure a matching archive user is stored. accept chooses a
 * provider client through the factory, passing the stored access token when one exists, and takes
 * the user's email from that client. It then asks the third-party authentication service for an
 * existing user, sending the OIDC ID token and the client's extra information. Finally it builds
 * the user parameters from the client and creates a new user or merges into the existing one,
 * saving the result to UserRepository.
 */
package de.brametor.mailarchive.bennoauth.user;

import de.brametor.mailarchive.bennoauth.authentication.BennoUserParameter;
import de.brametor.mailarchive.bennoauth.authentication.ThirdPartyAuthenticationService;
import de.brametor.mailarchive.bennoauth.authentication.service.AuthenticationFactory;
import de.brametor.mailarchive.bennoauth.authentication.service.userinfoauth.UserinfoAuthRequestParameter;
import de.brametor.mailarchive.bennoauth.authentication.user.AuthenticationUserService;
import de.brametor.mailarchive.bennoauth.common.utils.BennoUserParametersUtils;
import de.brametor.mailarchive.bennoauth.exception.AttributeNotFoundException;
import de.brametor.mailarchive.bennoauth.exception.AuthConnectionException;
import de.brametor.mailarchive.bennoauth.oauthclient.OAuthClient;
import de.brametor.mailarchive.bennoauth.oauthclient.OauthClientFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClient;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientService;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;
import org.springframework.security.oauth2.core.user.OAuth2User;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public final class UserRepositoryOAuth2UserHandler implements Consumer<OAuth2User> {

    private static final Logger LOGGER = LogManager.getLogger(UserRepositoryOAuth2UserHandler.class);
    private OauthClientFactory oAuthClientFactory;
    private AuthenticationUserService authenticationUserService;
    private UserRepository userRepository;
    private OAuth2AuthorizedClientService oAuth2AuthorizedClientService;

    public UserRepositoryOAuth2UserHandler(OauthClientFactory oAuthClientFactory,
                                           AuthenticationUserService authenticationUserService,
                                           UserRepository userRepository,
                                           OAuth2AuthorizedClientService oAuth2AuthorizedClientService) {
        this.oAuthClientFactory = oAuthClientFactory;
        this.authenticationUserService = authenticationUserService;
        this.userRepository = userRepository;
        this.oAuth2AuthorizedClientService = oAuth2AuthorizedClientService;
    }

    /**
     * An empty Optional means the service does not know the email, which leads createBennoUser to
     * make a new user. An IOException instead aborts the login as an AuthConnectionException.
     */
    private Optional<User> getBennoUserFromAuthenticationService(String userEmail, Map<String, Object> additionalUserInfo) {
        try {
            ThirdPartyAuthenticationService thirdPartyAuthenticationService = (ThirdPartyAuthenticationService) AuthenticationFactory.getAuthenticationService();
            return thirdPartyAuthenticationService.getUserFromAuthenticationService(userEmail, additionalUserInfo);
        } catch (UsernameNotFoundException ex) {
            LOGGER.info("{} doesn't exists in benno", userEmail);
            return Optional.empty();
        } catch (IOException ex) {
            throw new AuthConnectionException(ex);
        }
    }

    @SuppressWarnings("OptionalUsedAsFieldOrParameterType")
    private void createBennoUser(Optional<User> bennoUser, BennoUserParameter bennoUserParameter, String userEmail) {
        // A new user gets the userId from the provider parameters as username and a random UUID as
        // password. An existing user keeps its username and password, and its data is merged with
        // the fresh provider parameters.
        if (bennoUser.isEmpty()) {
            bennoUser = Optional.ofNullable(authenticationUserService.createUser(
                    bennoUserParameter.getUserId(),
                    UUID.randomUUID().toString(),
                    bennoUserParameter
            ));
        } else {
            User user = bennoUser.get();
            bennoUser = Optional.ofNullable(authenticationUserService.createUser(
                    user.getUsername(),
                    user.getPassword(),
                    BennoUserParametersUtils.mergeUserAndBennoUserParameters(bennoUser.get(), bennoUserParameter)
            ));
        }

        // save keys on username, so for a known user this overwrites the stored row. A null from
        // createUser ends the login with UsernameNotFoundException.
        if (bennoUser.isPresent()) {
            User user = bennoUser.get();
            this.userRepository.save(user);
        } else {
            throw new UsernameNotFoundException(userEmail + " was not found in benno");
        }
    }

    /**
     * The authorized client is looked up by registration id and principal name from the current
     * security context. Returning "" for a missing authentication or an empty token is what makes
     * accept use the factory overload without a token.
     */
    private String getAccessTokenIfExists() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();

        if (authentication != null) {
            String clientId = ((OAuth2AuthenticationToken) authentication).getAuthorizedClientRegistrationId();
            String principalName = authentication.getName();

            OAuth2AuthorizedClient oAuth2AuthorizedClient = oAuth2AuthorizedClientService.loadAuthorizedClient(clientId, principalName);
            if (oAuth2AuthorizedClient.getAccessToken().getTokenValue().isEmpty()) {
                return "";
            } else {
                return oAuth2AuthorizedClient.getAccessToken().getTokenValue();
            }
        } else {
            return "";
        }
    }

    /**
     * The map always has two entries. One is the EXTERNAL_OIDC_TOKEN key with either the ID token
     * value or "no-oidc-token". The fallback applies when the user is not an OidcUser
     * (ClassCastException) or a null is dereferenced (NullPointerException). The other is
     * "additional_user_infos" with the client's map.
     */
    private Map<String, Object> prepareUserValuesForUserinfoAuth(OAuth2User oAuth2User, OAuthClient oAuthClient) {
        Map<String, Object> additionalUserInfo = new HashMap<>();
        try {
            additionalUserInfo.put(
                    UserinfoAuthRequestParameter.EXTERNAL_OIDC_TOKEN.getName(),
                    ((OidcUser) oAuth2User).getIdToken().getTokenValue()
            );
        } catch (NullPointerException | ClassCastException ex) {
            additionalUserInfo.put(
                    UserinfoAuthRequestParameter.EXTERNAL_OIDC_TOKEN.getName(),
                    "no-oidc-token"
            );
        }
        additionalUserInfo.put("additional_user_infos", oAuthClient.getAdditionalUserInformation(oAuth2User));

        return additionalUserInfo;
    }

    @Override
    public void accept(OAuth2User oAuth2User) {
        Assert.notNull(oAuth2User, "OAuth2User cannot be null");

        String accessToken = getAccessTokenIfExists();

        OAuthClient oAuthClient;
        if (accessToken.isEmpty()) {
            oAuthClient = oAuthClientFactory.getOauthClient(oAuth2User);
        } else {
            oAuthClient = oAuthClientFactory.getOauthClient(oAuth2User, accessToken);
        }

        // A client that found no email returns null, which leads to AttributeNotFoundException and
        // stops the login before any lookup or save.
        Optional<String> userAttribute = Optional.ofNullable(oAuthClient.getUserEmail());
        if (userAttribute.isPresent()) {
            String userEmail = userAttribute.get();

            // The existing-user lookup happens before getUserParameters so that createBennoUser
            // can choose between creating and merging.
            Optional<User> bennoUser = getBennoUserFromAuthenticationService(userEmail,
                    prepareUserValuesForUserinfoAuth(oAuth2User, oAuthClient)
            );

            BennoUserParameter bennoUserParameter = oAuthClient.getUserParameters(oAuth2User);
            createBennoUser(bennoUser, bennoUserParameter, userEmail);
        } else {
            throw new AttributeNotFoundException("User can't identified and the extern auth provider is not supported");
        }
    }
}
