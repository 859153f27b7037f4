/*
 * Counts how many backends a mail reached and compares that count with a fixed minimum.
 */
package de.brametor.mailarchive.bennoimport.rest.models;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EndpointCounter implements IEndpointCounter{

    private static final Logger LOGGER = LogManager.getLogger(EndpointCounter.class);

    private final int minBackends;
    /**
     * Starts at zero and only grows, by one per increment; there is no reset, so counting again
     * needs a new instance.
     */
    private int counter = 0;


    public EndpointCounter(int minBackends) {
        this.minBackends = minBackends;
    }


    public boolean checkBackendsReached() {
        // With minBackends 2 and one increment, this warns and returns false; a minimum of zero or
        // less is met even with no increments.
        if (counter < minBackends) {
            LOGGER.warn("The minimum number of backends of {} was not reached. Only {} backends were reached."
                    , minBackends, counter);
        }
        return counter >= minBackends;
    }

    public void incrementEndpointCounter() {
        counter++;
        LOGGER.debug("Incrementing endpoint counter. New value is: {}", counter);
    }

    public boolean isBackendCountZero() {
        return counter == 0;
    }

}
