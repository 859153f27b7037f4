/*
 * Holds JWT settings bound from configuration: a shared secret, unset by default, and a token
 * lifetime in minutes that defaults to 5 when not configured.
 */
package de.brametor.mailarchive.bennoimport.core.config.yaml;

public class Jwt {
    private String sharedSecret;
    private int expirationMinutes = 5;

    public String getSharedSecret() {
        return sharedSecret;
    }

    public void setSharedSecret(String sharedSecret) {
        this.sharedSecret = sharedSecret;
    }

    public int getExpirationMinutes() {
        return expirationMinutes;
    }

    public void setExpirationMinutes(int expirationMinutes) {
        this.expirationMinutes = expirationMinutes;
    }
}
