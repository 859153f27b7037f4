/*
 * Reports as a boolean whether backends were reached; implementations decide how.
 */
package de.brametor.mailarchive.bennoimport.core.services;

public interface IBackendsReached {

    boolean checkBackendsReached();

}
