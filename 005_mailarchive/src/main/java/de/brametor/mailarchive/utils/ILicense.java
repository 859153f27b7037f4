/*
 * Declares read access to a licence's type, plugin, container limit, expiry, host, instance and
 * mail-domain data, plus validity, expiry and build checks that may throw LicenseException; only
 * the expiry can be set.
 */
package de.brametor.mailarchive.utils;

import java.net.UnknownHostException;

/**
 * A licence of the archive.
 */
public interface ILicense {

    String getType();

    String getPlugin();

    Integer getContainerLimit();

    String getHostInfo() throws UnknownHostException;

    String getInstanceId();

    String getFile();

    /**
     * This overload also takes an instance id; the other checks only host information and address.
     */
    boolean checkValid(String instanceId, String currentHostInfo, String address) throws LicenseException;

    boolean checkValid(String currentHostInfo, String address) throws LicenseException;

    boolean checkExpire() throws LicenseException;

    boolean checkBuild() throws LicenseException;

    String getExpires();

    String getHostLicenseInfo();

    String getMaildomain();

    void setExpires(String expireDate);
}
