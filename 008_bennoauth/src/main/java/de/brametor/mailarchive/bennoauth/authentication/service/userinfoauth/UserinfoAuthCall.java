/*
 * Builds and sends a single POST to the Userinfo-Auth service. The nested builder collects the
 * host, username, token and type, which are required, and the password and extra user values,
 * which are optional. The private constructor copies them and calls setUrl, which fixes the target
 * URL and wraps the values in a UserinfoAuthParameters. callUrl then builds the JSON body from
 * those parameters, sends it with a bearer token, and maps the reply to UserinfoAuthUser.
 */
package de.brametor.mailarchive.bennoauth.authentication.service.userinfoauth;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kong.unirest.HttpResponse;
import kong.unirest.Unirest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.springframework.util.Assert;

public class UserinfoAuthCall
{
    private static final Logger LOGGER = LogManager.getLogger(UserinfoAuthCall.class);
    private String restHost;
    private String username;
    private String restToken;
    private UserinfoAuthType userinfoAuthType;
    private String password = "";
    /**
     * The user-values map exactly as the builder received it. It may be null here;
     * UserinfoAuthParameters then replaces it with an empty map.
     */
    Map<String, Object> addUserInfos;
    private String url;
    private UserinfoAuthParameters userinfoAuthParameters;

    /**
     * Must run after all fields are copied, because it reads them. The type is lowercased with
     * Locale.ROOT, so AUTHENTICATE is sent as "authenticate".
     */
    private void setUrl()
    {
        this.url = restHost;
        this.userinfoAuthParameters =
                new UserinfoAuthParameters(username, password, restToken,
                        userinfoAuthType.toString().toLowerCase(Locale.ROOT), addUserInfos);
    }

    /**
     * Always sends user, password and type; for a metadata call that is user "u1", password "" and
     * type "metadata". It adds external_oidc_token and additional_user_infos only when they are
     * found in the user-values map.
     */
    private JSONObject buildRestBody()
    {
        String oidcToken = "";
        JSONObject restBody = new JSONObject()
                .put(UserinfoAuthRequestParameter.USER.getName(), userinfoAuthParameters.getUsername())
                .put(UserinfoAuthRequestParameter.PASSWORD.getName(), userinfoAuthParameters.getPassword())
                .put(UserinfoAuthRequestParameter.TYPE.getName(), userinfoAuthParameters.getType());
        if(!userinfoAuthParameters.getUserValues().isEmpty())
        {
            try
            {
                // A key that is present but has a null value makes toString throw. The warning is
                // then logged and the token is left out of the body, while the rest of the body is
                // still built.
                if(userinfoAuthParameters.getUserValues()
                        .containsKey(UserinfoAuthRequestParameter.EXTERNAL_OIDC_TOKEN.getName()))
                {
                    oidcToken = userinfoAuthParameters.getUserValues()
                            .get(UserinfoAuthRequestParameter.EXTERNAL_OIDC_TOKEN.getName()).toString();
                    restBody.put(UserinfoAuthRequestParameter.EXTERNAL_OIDC_TOKEN.getName(), oidcToken);
                }
            }
            catch(NullPointerException ex)
            {
                LOGGER.warn("{} is not available for Userinfo-Auth",
                        UserinfoAuthRequestParameter.EXTERNAL_OIDC_TOKEN.getName());
            }

            try
            {
                // The value must be a non-empty Map.
                if(userinfoAuthParameters.getUserValues()
                        .containsKey(UserinfoAuthRequestParameter.ADDITIONAL_USER_INFOS.getName())
                        && (userinfoAuthParameters.getUserValues()
                        .get(UserinfoAuthRequestParameter.ADDITIONAL_USER_INFOS.getName())
                        instanceof Map) && ((Map<?, ?>)userinfoAuthParameters.getUserValues()
                        .get(UserinfoAuthRequestParameter.ADDITIONAL_USER_INFOS.getName())).size() > 0)
                {
                    // Removing the null values changes the caller's own nested map, not a copy of
                    // it.
                    Map<?, ?> additionalUserInfos = (Map<?, ?>)
                            userinfoAuthParameters.getUserValues()
                                    .get(UserinfoAuthRequestParameter.ADDITIONAL_USER_INFOS.getName());
                    // entries without a value are not sent
                    additionalUserInfos.values().removeAll(Collections.singleton(null));
                    restBody.put(UserinfoAuthRequestParameter.ADDITIONAL_USER_INFOS.getName(), additionalUserInfos);
                }
            }
            catch(NullPointerException ex)
            {
                LOGGER.warn("{} is not available for Userinfo-Auth",
                        UserinfoAuthRequestParameter.ADDITIONAL_USER_INFOS.getName());
            }
        }
        return restBody;
    }

    /**
     * Builds the body on every call, then posts it as JSON with a bearer token. Unirest maps the
     * reply into UserinfoAuthUser; a non-2xx reply shows up as isSuccess() being false rather than
     * as an exception.
     */
    public HttpResponse<UserinfoAuthUser> callUrl()
    {
        JSONObject restBody = buildRestBody();

        LOGGER.debug("Userinfo-Auth call");
        LOGGER.debug("Address: {} ", url);
        LOGGER.debug("Username: {}", userinfoAuthParameters.getUsername());
        LOGGER.debug("Type: {}", userinfoAuthParameters.getType());

        return Unirest.post(url)
                .header("Authorization", "Bearer " + userinfoAuthParameters.getRestToken())
                .header("content-type", "application/json")
                .body(restBody.toString())
                .asObject(UserinfoAuthUser.class);
    }

    public String getUrl()
    {
        return url;
    }

    /**
     * Copies the builder's values and then calls setUrl last, because setUrl reads the copied
     * fields.
     */
    private UserinfoAuthCall(UserinfoAuthCallBuilder builder)
    {
        restHost = builder.restHost;
        restToken = builder.restToken;
        username = builder.username;
        password = builder.password;
        addUserInfos = builder.addUserInfos;
        userinfoAuthType = builder.userinfoAuthType;
        setUrl();
    }

    public static class UserinfoAuthCallBuilder
    {
        private String restHost;
        private String username;
        private String restToken;
        private UserinfoAuthType userinfoAuthType;
        private String password = "";
        /**
         * Starts as an empty map, so a call without extra values sends no optional keys.
         * setAdditionalUserInfos may replace it, even with null.
         */
        Map<String, Object> addUserInfos = new HashMap<>();

        /**
         * Rejects a null host, token, username or type at once, before any call object exists.
         */
        public UserinfoAuthCallBuilder(String restHost,
                                       String username,
                                       String restToken,
                                       UserinfoAuthType userinfoAuthType)
        {
            Assert.notNull(restHost, "restHost cannot be null");
            Assert.notNull(restToken, "restToken cannot be null");
            Assert.notNull(username, "username cannot be null");
            Assert.notNull(userinfoAuthType, "userinfoAuthType cannot be null");

            this.restHost = restHost;
            this.username = username;
            this.restToken = restToken;
            this.userinfoAuthType = userinfoAuthType;
        }

        public UserinfoAuthCallBuilder setPassword(String password)
        {
            this.password = password;
            return this;
        }

        public UserinfoAuthCallBuilder setAdditionalUserInfos(Map<String, Object> addUserInfos)
        {
            this.addUserInfos = addUserInfos;
            return this;
        }

        public UserinfoAuthCall build()
        {
            return new UserinfoAuthCall(this);
        }
    }
}
