package de.brametor.mailarchive.utils;

/**
 * A licence check failed or the licence could not be read.
 */
public class LicenseException extends Exception {

    private static final long serialVersionUID = 1L;

    public LicenseException(String message) {
        super(message);
    }
}
