/*
 * Turns the attributes of a logged-in OAuth2 user into archive user data for providers that have
 * no dedicated client. The constructor reads the "email" attribute and stores it, and throws when
 * it is missing, so a constructed instance always has a non-null email for getUserEmail.
 * getUserParameters maps "name" and "email" into a parameter object with no containers and the
 * single role "User". The additional user information is always an empty map.
 */
package de.brametor.mailarchive.bennoauth.oauthclient.generic;

import com.microsoft.graph.http.GraphServiceException;

import de.brametor.mailarchive.bennoauth.authentication.BennoUserParameter;
import de.brametor.mailarchive.bennoauth.oauthclient.OAuthClient;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.validation.constraints.NotNull;

import org.springframework.security.oauth2.core.user.OAuth2User;

public class GenericClient implements OAuthClient {

    private String userEmail;
    private static final String GET_USER_ATTRIBUTE = "email";
    private static final String GET_NAME_ATTRIBUTE = "name";

    public GenericClient(@NotNull final OAuth2User oAuth2User) {
        // Sets userEmail as a side effect, so the field is filled before the check below decides
        // whether construction succeeds.
        boolean existsEmail = existsEmailInToken(oAuth2User);
        if (!existsEmail) {
            throw new IllegalArgumentException("Email doesn't exists in Azure token");
        }
    }

    private boolean existsEmailInToken(OAuth2User oAuth2User) {
        try {
            // requireNonNull turns a missing attribute into a NullPointerException, which the
            // catch below reports as false instead of letting a null email through.
            this.userEmail = Objects.requireNonNull(oAuth2User.getAttribute(GET_USER_ATTRIBUTE)).toString();
            return true;
        } catch (NullPointerException ex) {
            return false;
        }
    }

    @Override
    public BennoUserParameter getUserParameters(OAuth2User oAuth2User) {
        BennoUserParameter bennoUserParameter = new BennoUserParameter();

        try {
            bennoUserParameter.setContainers(new HashSet<>(List.of()));
            bennoUserParameter.setDisplayName(oAuth2User.getAttribute(GET_NAME_ATTRIBUTE));
            bennoUserParameter.setUserId(oAuth2User.getAttribute(GET_USER_ATTRIBUTE));
            bennoUserParameter.setMails(new HashSet<>(Collections.singletonList(Objects.requireNonNull(oAuth2User.getAttribute(GET_USER_ATTRIBUTE)).toString())));
        } catch (GraphServiceException | NullPointerException ex) {
            bennoUserParameter.setContainers(new HashSet<>(List.of()));
            bennoUserParameter.setDisplayName("");
            bennoUserParameter.setUserId("");
            bennoUserParameter.setMails(new HashSet<>(List.of()));
        }

        // Runs after both branches, so even the empty fallback carries the role "User".
        bennoUserParameter.setRoles(new HashSet<>(List.of("User")));

        return bennoUserParameter;
    }

    @Override
    public Map<String, Object> getAdditionalUserInformation(OAuth2User oAuth2User) {
        return new HashMap<>();
    }

    @Override
    public String getUserEmail() {
        return userEmail;
    }
}
