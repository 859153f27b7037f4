/*
 * Immutable holder for one username and password pair.
 */
package de.brametor.mailarchive.bennoimport.rest.records;

public record BasicAuthRecord(String username, String password) {
}
