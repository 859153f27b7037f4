/*
 * Reads a signed-in user's profile from Microsoft Graph and turns it into a BennoUserParameter or
 * a plain map. Each instance takes its settings from AzureData and its tenant and email from the
 * user's token claims. On first use it builds one of two Graph connections. With a caller access
 * token it queries the me endpoint. Without one it uses an app credential from client id, secret
 * and the token's tenant to query the users endpoint, keyed by the oid claim. Construction fails
 * without a preferred_username claim, which also supplies the fallback user id and mail whenever
 * Graph returns nothing.
 */
package de.brametor.mailarchive.bennoauth.oauthclient.azure;

import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.authentication.TokenCredentialAuthProvider;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.User;
import com.microsoft.graph.requests.GraphServiceClient;

import de.brametor.mailarchive.bennoauth.authentication.BennoUserParameter;
import de.brametor.mailarchive.bennoauth.oauthclient.OAuthClient;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import okhttp3.Request;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.oauth2.core.user.OAuth2User;
import org.springframework.util.Assert;

/**
 * The Class AzureClient.
 */
public class AzureClient implements OAuthClient {

    private static final Logger LOGGER = LogManager.getLogger(AzureClient.class);

    /**
     * Null until buildConnection runs; after that it is reused for every call on this instance.
     */
    private GraphServiceClient<Request> graphServiceClient = null;

    private String clientId = "";
    private String clientSecret = "";
    private String selectParams = "";
    private String standardSelectParams = "";
    private String tenantId = "";

    /**
     * The empty string means no caller token; buildConnection and both public lookups branch on
     * this same test, so they always pick matching connection and endpoint.
     */
    private String accessToken = "";

    private String userEmail;

    /**
     * The .default scope asks for whatever application permissions the app registration has been
     * granted.
     */
    private final List<String> scopes = new ArrayList<String>(List.of("https://graph.microsoft.com/.default"));

    /**
     * Holds the email claim, used as userEmail and as the fallback user id and mail.
     */
    private static final String GET_USER_ATTRIBUTE = "preferred_username";
    private static final String GET_NAME_ATTRIBUTE = "name";
    private static final String GET_TID_ATTRIBUTE = "tid";
    private static final String GET_OID_ATTRIBUTE = "oid";

    public AzureClient(final AzureData azureData, final OAuth2User oAuth2User) {
        Assert.notNull(azureData, "AzureData cannot be null");
        Assert.notNull(oAuth2User, "OAuth2User cannot be null");
        this.clientId = azureData.getClientId();
        this.clientSecret = azureData.getClientSecret();
        this.selectParams = azureData.getSelectParams();
        this.standardSelectParams = azureData.getStandardSelectParams();
        // The tid claim selects the tenant for the client-credential connection; it is not checked
        // here and may be null.
        this.tenantId = oAuth2User.getAttribute(GET_TID_ATTRIBUTE);
        boolean existsEmail = existsEmailInToken(oAuth2User);
        if (!existsEmail) {
            throw new IllegalArgumentException("Email doesn't exists in Azure token");
        }
    }

    public AzureClient(final AzureData azureData, final OAuth2User oAuth2User, final String accessToken) {
        Assert.notNull(oAuth2User, "OAuth2User cannot be null");
        Assert.notNull(accessToken, "accessToken cannot be null");
        this.clientId = azureData.getClientId();
        this.clientSecret = azureData.getClientSecret();
        this.selectParams = azureData.getSelectParams();
        this.standardSelectParams = azureData.getStandardSelectParams();
        // A null token is rejected above, so this is never null; an empty string would route every
        // call through the client-credential path.
        this.accessToken = accessToken;
        this.tenantId = oAuth2User.getAttribute(GET_TID_ATTRIBUTE);
        boolean existsEmail = existsEmailInToken(oAuth2User);
        if (!existsEmail) {
            throw new IllegalArgumentException("Email doesn't exists in Azure token");
        }
    }

    private boolean existsEmailInToken(OAuth2User oAuth2User) {
        Assert.notNull(oAuth2User, "OAuth2User cannot be null");
        try {
            // requireNonNull turns a missing claim into a NullPointerException, caught below to
            // mean false; on success userEmail is cached as a side effect.
            this.userEmail = Objects.requireNonNull(oAuth2User.getAttribute(GET_USER_ATTRIBUTE)).toString();
            return true;
        } catch (NullPointerException ex) {
            return false;
        }
    }

    private void buildConnectionWithAccessToken() {
        // Ignores the URL beyond a null check and returns an already completed future holding the
        // stored token, so Graph gets the caller's token exactly as given, with no refresh.
        IAuthenticationProvider authProvider = (final URL requestUrl) -> {
            Assert.notNull(requestUrl, "requestUrl cannot be null");
            CompletableFuture<String> accessTokenProvider = new CompletableFuture<>();
            accessTokenProvider.complete(accessToken);
            return accessTokenProvider;
        };
        this.graphServiceClient = GraphServiceClient.builder().authenticationProvider(authProvider).buildClient();
    }

    private void buildConnectionWithClient() {

        // Uses the tenant taken from the user's token, so the app credential is requested in the
        // user's own tenant.
        ClientSecretCredential clientSecretCredential = new ClientSecretCredentialBuilder()
                .clientId(this.clientId)
                .clientSecret(this.clientSecret)
                .tenantId(this.tenantId)
                .build();
        TokenCredentialAuthProvider tokenCredentialAuthProvider = new TokenCredentialAuthProvider(this.scopes,
                clientSecretCredential);
        this.graphServiceClient = GraphServiceClient.builder().authenticationProvider(tokenCredentialAuthProvider)
                .buildClient();

    }

    private void buildConnection() {
        // Only the first call builds a client; later calls keep the existing one.
        if (this.graphServiceClient == null) {
            if (!this.accessToken.equals("")) {
                buildConnectionWithAccessToken();
            } else {
                buildConnectionWithClient();
            }
        }
    }

    private Optional<User> getUserInfoWithAccessToken(final String select) {
        try {
            // An empty select fetches the endpoint's default property set.
            if (select.isEmpty()) {
                return Optional.ofNullable(this.graphServiceClient.me().buildRequest().get());
            } else {
                LOGGER.debug("Select parameters for Azure me endpoint are {}", select);
                return Optional.ofNullable(this.graphServiceClient.me().buildRequest().select(select).get());
            }
        } catch (GraphServiceException | NullPointerException ex) {
            return Optional.empty();
        }
    }

    private Optional<User> getUserInfoWithClient(OAuth2User oAuth2User, final String select) {
        try {
            if (select.isEmpty()) {
                return Optional.ofNullable(this.graphServiceClient
                        .users(Objects.requireNonNull(oAuth2User.getAttribute(GET_OID_ATTRIBUTE))).buildRequest().get());
            } else {
                return Optional.ofNullable(this.graphServiceClient
                        .users(Objects.requireNonNull(oAuth2User.getAttribute(GET_OID_ATTRIBUTE))).buildRequest()
                        .select(select).get());
            }
        } catch (GraphServiceException | NullPointerException ex) {
            return Optional.empty();
        }
    }

    @Override
    public BennoUserParameter getUserParameters(OAuth2User oAuth2User) {

        // Must run before the lookups; otherwise they would hit a null client and return empty.
        buildConnection();

        BennoUserParameter bennoUserParameter = new BennoUserParameter();
        try {
            Optional<User> optUser;
            if (this.accessToken.equals("")) {
                optUser = getUserInfoWithClient(oAuth2User, "");
            } else {
                optUser = getUserInfoWithAccessToken("");
            }
            if (optUser.isPresent()) {
                User user = optUser.get();
                bennoUserParameter.setUserId(user.userPrincipalName);
                bennoUserParameter.setDisplayName(user.displayName);

                // When Graph has no mail, mails is left unset rather than filled from the token.
                if (user.mail != null) {
                    bennoUserParameter.setMails(new HashSet<String>(Collections.singletonList(user.mail)));
                }
            } else {
                // Fallback from the token: the name claim becomes the display name, and
                // preferred_username becomes both the user id and the only mail.
                bennoUserParameter.setDisplayName(oAuth2User.getAttribute(GET_NAME_ATTRIBUTE));
                bennoUserParameter.setUserId(oAuth2User.getAttribute(GET_USER_ATTRIBUTE));
                bennoUserParameter.setMails(new HashSet<String>(
                        Collections.singletonList(Objects.requireNonNull(oAuth2User.getAttribute(GET_USER_ATTRIBUTE)).toString())));
            }
        } catch (GraphServiceException | NullPointerException ex) {
            // Repeats the claim-based fill from the empty-result branch, used when reading the
            // Graph result throws.
            bennoUserParameter.setDisplayName(oAuth2User.getAttribute(GET_NAME_ATTRIBUTE));
            bennoUserParameter.setUserId(oAuth2User.getAttribute(GET_USER_ATTRIBUTE));
            bennoUserParameter.setMails(new HashSet<String>(
                    Collections.singletonList(Objects.requireNonNull(oAuth2User.getAttribute(GET_USER_ATTRIBUTE)).toString())));
        }
        // Every user gets exactly one role, "User", whichever path filled the other fields.
        bennoUserParameter.setRoles(new HashSet<String>(List.of("User")));

        return bennoUserParameter;

    }

    @Override
    public Map<String, Object> getAdditionalUserInformation(OAuth2User oAuth2User) {

        buildConnection();

        ObjectMapper oMapper = new ObjectMapper();
        StringBuilder selectParameters = new StringBuilder();

        // use if defined else use setting file parameter
        if (this.selectParams != null) {
            // Any configured value wins, even an empty string, which then requests the default
            // property set; only a null value falls back to the standard list.
            selectParameters.append(this.selectParams);
        } else {
            selectParameters.append(standardSelectParams);
        }
        Optional<User> optUser;
        if (this.accessToken.equals("")) {
            optUser = getUserInfoWithClient(oAuth2User, selectParameters.toString());
        } else {
            optUser = getUserInfoWithAccessToken(selectParameters.toString());
        }
        if (optUser.isPresent()) {
            User user = optUser.get();
            // Jackson converts the Graph User bean into a map of its properties.
            return oMapper.convertValue(user, Map.class);
        } else {
            // A failed lookup gives an empty map, never null.
            return new HashMap<String, Object>();
        }

    }

    @Override
    public String getUserEmail() {
        // Set in the constructor from preferred_username, so it is non-null on any constructed
        // instance.
        return this.userEmail;
    }

}
