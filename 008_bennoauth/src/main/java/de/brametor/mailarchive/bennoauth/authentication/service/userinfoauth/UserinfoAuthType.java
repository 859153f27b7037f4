/*
 * Kinds of request, lowercased into the body's type field and used to choose log and error
 * wording.
 */
package de.brametor.mailarchive.bennoauth.authentication.service.userinfoauth;

public enum UserinfoAuthType
{
    AUTHENTICATE,
    METADATA;
}
