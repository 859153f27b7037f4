/*
 * Lifecycle contract that the shutdown thread and the signal handler call into.
 */
package de.brametor.mailarchive;

public interface IBennoApplication {
    void start();

    void shutDown();

    String getIdentifier();
    
    void reload();
}
