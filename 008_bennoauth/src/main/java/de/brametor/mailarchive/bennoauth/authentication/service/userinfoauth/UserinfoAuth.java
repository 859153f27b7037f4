/*
 * Authenticates users, or looks up their metadata, through an external Userinfo-Auth REST service,
 * and turns a positive answer into a local User. Each public overload checks its arguments, sends
 * one POST through a matching callRest variant, and hands the response to createUserIfExists. That
 * method reads the body's status and either throws or builds the user from the returned userinfo.
 * Before any request, checkRestParameters makes sure both configured properties, the URL and the
 * token, are present.
 */
package de.brametor.mailarchive.bennoauth.authentication.service.userinfoauth;

import de.brametor.mailarchive.bennoauth.authentication.BennoUserParameter;
import de.brametor.mailarchive.bennoauth.authentication.ThirdPartyAuthenticationService;
import de.brametor.mailarchive.bennoauth.authentication.user.AuthenticationUserService;
import de.brametor.mailarchive.bennoauth.exception.RestAuthenticationError;
import de.brametor.mailarchive.bennoauth.user.User;

import java.util.Map;
import java.util.Optional;

import kong.unirest.HttpResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class UserinfoAuth implements ThirdPartyAuthenticationService
{
    private static final Logger LOGGER = LogManager.getLogger(UserinfoAuth.class);
    private static final String USERINFO_AUTH_EXCEPTION_TEXT = "Userinfo-Auth exception: ";
    private static final String USERNAME_NOT_NULL_TEXT = "username cannot be null";
    private static final String EMPTY_STRING = "";
    /**
     * Both collaborators are set by the constructor and shared by every request; they are used
     * only when a User is created.
     */
    AuthenticationUserService bennoAuthenticationUserService;
    PasswordEncoder passwordEncoder;

    /**
     * If the property is not set, the field stays null, and checkRestParameters then rejects every
     * REST call with a message that names the property.
     */
    @Value("${benno.extern.userinfo-auth.url:#{null}}")
    private String restHost;

    @Value("${benno.extern.userinfo-auth.token:#{null}}")
    private String restToken;

    @Override
    public String getType()
    {
        return "userinfo_auth";
    }

    public String getRestHost()
    {
        return restHost;
    }

    public String getRestToken()
    {
        return restToken;
    }

    @Autowired
    public UserinfoAuth(PasswordEncoder passwordEncoder,
                        AuthenticationUserService bennoAuthenticationUserService)
    {
        this.passwordEncoder = passwordEncoder;
        this.bennoAuthenticationUserService = bennoAuthenticationUserService;
    }

    /**
     * Checks the password at the remote service. It creates a User only when the HTTP call
     * succeeds and the body status equals SUCCESS, ignoring case.
     */
    @Override
    public Optional<User> getUserFromAuthenticationService(String username,
                                                           String password)
    {
        Assert.notNull(username, USERNAME_NOT_NULL_TEXT);
        Assert.notNull(password, "password cannot be null");

        var result = callRest(username, password);
        if(result.isSuccess() && (result.getBody().getStatus().equalsIgnoreCase(
                UserinfoAuthStatus.SUCCESS.toString())))
        {
            return createUserIfExists(result, username, UserinfoAuthType.AUTHENTICATE);
        }
        else
        {
            // An HTTP-level failure is reported with its status code and text. Any other body
            // status, such as FAIL, ERROR or an unknown value, is reported with the userinfo's
            // info text.
            if(!result.isSuccess())
            {
                throw new RestAuthenticationError(USERINFO_AUTH_EXCEPTION_TEXT + result.getStatus() + " "
                        + result.getStatusText());
            }
            else
            {
                throw new RestAuthenticationError(USERINFO_AUTH_EXCEPTION_TEXT + result.getBody().getUserinfo().getInfo());
            }
        }
    }

    /**
     * Runs a metadata lookup and passes the map along as the request's user values. On an HTTP
     * failure it throws; FAIL and ERROR statuses in the body are turned into exceptions by
     * createUserIfExists.
     */
    @Override
    public Optional<User> getUserFromAuthenticationService(String username,
                                                           Map<String, Object> additionalUserInfos)
    {
        Assert.notNull(username, USERNAME_NOT_NULL_TEXT);
        Assert.notNull(additionalUserInfos, "additionalUserInfos cannot be null");

        var result = callRest(username, additionalUserInfos);

        if(result.isSuccess())
        {
            return createUserIfExists(result, username, UserinfoAuthType.METADATA);
        }
        else
        {
            throw new RestAuthenticationError(USERINFO_AUTH_EXCEPTION_TEXT + result.getStatus() + " "
                    + result.getStatusText());
        }
    }

    /**
     * Unlike the other overloads, an HTTP failure here is only logged and gives an empty Optional.
     * A FAIL or ERROR body status still throws, from inside createUserIfExists.
     */
    @Override
    public Optional<User> getUserFromAuthenticationService(String username)
    {
        Assert.notNull(username, USERNAME_NOT_NULL_TEXT);

        var result = callRest(username);

        if(result.isSuccess())
            return createUserIfExists(result, username, UserinfoAuthType.METADATA);

        LOGGER.error("{} {} {}",
                USERINFO_AUTH_EXCEPTION_TEXT, result.getStatus(), result.getStatusText());

        return Optional.empty();
    }

    /**
     * Reads the body's status, ignoring case: "Fail" and "FAIL" both count as FAIL. FAIL throws
     * with a message that depends on restType and ends with the info text. ERROR throws with the
     * info text alone. Any other status leads to a newly created user.
     */
    private Optional<User> createUserIfExists(HttpResponse<UserinfoAuthUser> result,
                                                          String username,
                                                          UserinfoAuthType restType)
    {
        Assert.notNull(username, USERNAME_NOT_NULL_TEXT);
        Assert.notNull(result, "result cannot be null");
        Assert.notNull(restType, "restType cannot be null");

        Data user = result.getBody().getUserinfo();

        if(result.getBody().getStatus().equalsIgnoreCase(UserinfoAuthStatus.FAIL.toString()))
        {
            var errorMessage = new StringBuilder();
            if(UserinfoAuthType.AUTHENTICATE == restType)
            {
                errorMessage.append(USERINFO_AUTH_EXCEPTION_TEXT)
                        .append(" Login to auth rest is not possible as user ")
                        .append(username)
                        .append(". ")
                        .append("\n");
            }
            else if(UserinfoAuthType.METADATA == restType)
            {
                errorMessage.append(USERINFO_AUTH_EXCEPTION_TEXT)
                        .append("No metadata could be found for user ")
                        .append(username)
                        .append("\n");
            }
            errorMessage.append(user.getInfo());
            throw new AuthenticationServiceException(errorMessage.toString());
        }
        else
        {
            // A status that is neither FAIL nor ERROR, including an unknown one, falls through to
            // creating the user.
            if(result.getBody().getStatus().equalsIgnoreCase(UserinfoAuthStatus.ERROR.toString()))
            {
                throw new AuthenticationServiceException(result.getBody().getUserinfo().getInfo());
            }
        }

        if(UserinfoAuthType.AUTHENTICATE == restType)
            LOGGER.info("Userinfo-Auth login for user {} was successful", username);
        else
            LOGGER.info("{} exists in Userinfo-Auth", username);

        // The local user gets the encoded form of an empty string as its password, because the
        // real credential check happened at the REST service.
        return Optional.of(bennoAuthenticationUserService.createUser(username,
                passwordEncoder.encode(EMPTY_STRING),
                setBennoUserParameter(user,
                        username)));
    }

    /**
     * Runs before any builder is made, so a missing property is reported by its property name
     * rather than by the builder's generic null assertion.
     */
    private void checkRestParameters()
    {
        if(getRestHost() == null)
        {
            throw new AuthenticationServiceException("benno.extern.userinfo-auth.url is not set");
        }
        if(getRestToken() == null)
        {
            throw new AuthenticationServiceException("benno.extern.userinfo-auth.token is not set");
        }
    }

    /**
     * Sends a metadata request with no extra user values. The builder's default empty password is
     * sent with it.
     */
    private HttpResponse<UserinfoAuthUser> callRest(String username)
    {
        Assert.notNull(username, USERNAME_NOT_NULL_TEXT);
        checkRestParameters();

        var restCall = new UserinfoAuthCall.UserinfoAuthCallBuilder(
                restHost,
                username,
                restToken,
                UserinfoAuthType.METADATA)
                .build();

        return restCall.callUrl();
    }

    /**
     * Only the authenticate path sets a password; the two metadata paths send an empty one.
     */
    private HttpResponse<UserinfoAuthUser> callRest(String username, String password)
    {
        Assert.notNull(username, USERNAME_NOT_NULL_TEXT);
        Assert.notNull(password, "password cannot be null");
        checkRestParameters();

        var restCall = new UserinfoAuthCall.UserinfoAuthCallBuilder(
                restHost,
                username,
                restToken,
                UserinfoAuthType.AUTHENTICATE)
                .setPassword(password)
                .build();

        return restCall.callUrl();
    }


    private HttpResponse<UserinfoAuthUser> callRest(String username,
                                                    Map<String, Object> additionalUserInfos)
    {
        Assert.notNull(username, USERNAME_NOT_NULL_TEXT);
        Assert.notNull(additionalUserInfos, "additionalUserInfos cannot be null");
        checkRestParameters();

        var restCall = new UserinfoAuthCall.UserinfoAuthCallBuilder(
                restHost,
                username,
                restToken,
                UserinfoAuthType.METADATA)
                .setAdditionalUserInfos(additionalUserInfos)
                .build();

        return restCall.callUrl();
    }

    /**
     * Copies the archives into the containers and also copies mails, roles and the display name;
     * the username becomes the user id. A null list makes its getter throw, and that is reported
     * as an incomplete userinfo object.
     */
    private BennoUserParameter setBennoUserParameter(Data userInfo, String username)
    {
        Assert.notNull(userInfo, "userInfo cannot be null");
        Assert.notNull(username, USERNAME_NOT_NULL_TEXT);

        BennoUserParameter bennoUserParameter = new BennoUserParameter();
        try
        {
            LOGGER.debug("Data object from Userinfo-Auth : {}", userInfo);
            bennoUserParameter.setContainers(userInfo.getArchives());
            bennoUserParameter.setMails(userInfo.getMails());
            bennoUserParameter.setRoles(userInfo.getRoles());
            bennoUserParameter.setDisplayName(userInfo.getDisplayname());
            bennoUserParameter.setUserId(username);

            return bennoUserParameter;
        }
        catch(NullPointerException ex)
        {
            throw new RestAuthenticationError("Userinfo object is not complete", ex);
        }
    }
}
