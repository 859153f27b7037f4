/*
 * Hands out new counters sharing one configured minimum, each starting from zero.
 */
package de.brametor.mailarchive.bennoimport.rest.models;

public class EndpointCounterFactory {

    private final int minBackends;

    public EndpointCounterFactory(int minBackends) {
        this.minBackends = minBackends;
    }

    public EndpointCounter create() {
        return new EndpointCounter(minBackends);
    }

}
