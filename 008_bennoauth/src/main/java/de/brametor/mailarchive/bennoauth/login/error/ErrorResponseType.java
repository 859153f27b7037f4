/*
 * Error categories, stored in ErrorResponse as the constant's name.
 */
package de.brametor.mailarchive.bennoauth.login.error;

public enum ErrorResponseType {

    ERR_AUTHZ, UNKNOWN_EXCEPTION;
}
