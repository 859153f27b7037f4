/*
 * Statuses that UserinfoAuth compares, ignoring case, with the response body's status.
 */
package de.brametor.mailarchive.bennoauth.authentication.service.userinfoauth;

public enum UserinfoAuthStatus
{
    SUCCESS,
    FAIL,
    ERROR
}
