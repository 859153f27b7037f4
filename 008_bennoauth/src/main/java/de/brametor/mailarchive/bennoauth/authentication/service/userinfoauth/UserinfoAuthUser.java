package de.brametor.mailarchive.bennoauth.authentication.service.userinfoauth;

/**
 * The answer of the Userinfo-Auth service: {"status": ..., "userinfo": {archive, role, mail, displayname, info}}.
 */
public class UserinfoAuthUser
{
    private String status;
    private Data userinfo;

    public String getStatus()
    {
        return status;
    }

    public Data getUserinfo()
    {
        return userinfo;
    }
}
