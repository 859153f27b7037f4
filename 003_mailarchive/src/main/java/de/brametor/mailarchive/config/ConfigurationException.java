/*
 * ArchiveException raised for configuration problems, carrying the IBoxHolder source that the base
 * class receives.
 */
package de.brametor.mailarchive.config;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.box.IBoxHolder;

/**
 * Exception signalizing a configuration problem.
 */
public class ConfigurationException extends ArchiveException {

    public ConfigurationException(IBoxHolder aSource, String aMessage) {
        super(aSource, aMessage);
    }

    /**
     * @param aCause
     */
    public ConfigurationException(IBoxHolder aSource, Exception aCause) {
        // Uses the cause's message as this exception's message; a null aCause throws
        // NullPointerException here.
        super(aSource, aCause.getMessage(), aCause);
    }

}
