/*
 * Holds the userinfo part of a Userinfo-Auth response: archive, role and mail lists as arrays,
 * plus a display name and an info text. UserinfoAuth copies the three lists and the display name
 * into a new user's parameters, and puts the info text into the messages of its authentication
 * errors.
 */
package de.brametor.mailarchive.bennoauth.authentication.service.userinfoauth;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

@SuppressWarnings({"ArrayRecordComponent"})
public class Data
{
    private String[] archive;
    private String[] role;
    private String[] mail;
    private String displayname;
    private String info;

    // Copies the array into a new HashSet on each call, so duplicates collapse and the caller can
    // change the set without touching this object. A null array throws NullPointerException, which
    // UserinfoAuth.setBennoUserParameter turns into an incomplete-userinfo error.
    public Set<String> getArchives()
    {
        if(archive.length > 0)
            return new HashSet<>(Arrays.asList(archive));
        else
            return new HashSet<>();
    }

    public void setArchive(String[] archive)
    {
        this.archive = archive;
    }

    // Follows the same copy rule as getArchives, so a role array of "admin", "admin", "user" gives
    // a set of two elements.
    public Set<String> getRoles()
    {
        if(role.length > 0)
            return new HashSet<>(Arrays.asList(role));
        else
            return new HashSet<>();
    }


    public void setRole(String[] role)
    {
        this.role = role;
    }

    // Follows the same copy rule; a null mail array also throws NullPointerException here.
    public Set<String> getMails()
    {
        if(mail.length > 0)
            return new HashSet<>(Arrays.asList(mail));
        else
            return new HashSet<>();
    }

    public void setMail(String[] mail)
    {
        this.mail = mail;
    }

    public void setDisplayName(String displayname)
    {
        this.displayname = displayname;
    }

    public String getDisplayname()
    {
        return displayname;
    }

    public String getInfo()
    {
        return info;
    }

    public void setInfo(String info)
    {
        this.info = info;
    }

    @Override
    public String toString()
    {
        return "Data{" +
                "archive=" + Arrays.toString(archive) +
                ", role=" + Arrays.toString(role) +
                ", mail=" + Arrays.toString(mail) +
                ", displayname='" + displayname + '\'' +
                ", info='" + info + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Data data = (Data) o;
        return Arrays.equals(archive, data.archive) &&
                Arrays.equals(role, data.role) &&
                Arrays.equals(mail, data.mail) &&
                Objects.equals(displayname, data.displayname) &&
                Objects.equals(info, data.info);
    }

    // Hashes the two strings first, then folds in each array's content hash with factor 31. This
    // matches equals, which compares the arrays by content.
    @Override
    public int hashCode()
    {
        int result = Objects.hash(displayname, info);
        result = 31 * result + Arrays.hashCode(archive);
        result = 31 * result + Arrays.hashCode(role);
        result = 31 * result + Arrays.hashCode(mail);
        return result;
    }
}
