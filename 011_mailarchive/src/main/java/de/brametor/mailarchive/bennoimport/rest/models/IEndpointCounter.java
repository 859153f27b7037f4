/*
 * Counter contract adding increment and zero checks to the backend-reached check.
 */
package de.brametor.mailarchive.bennoimport.rest.models;

import de.brametor.mailarchive.bennoimport.core.services.IBackendsReached;

public interface IEndpointCounter extends IBackendsReached {
    void incrementEndpointCounter();
    boolean isBackendCountZero();
}
