package de.brametor.mailarchive.config.xml;

import de.brametor.mailarchive.config.FSJournalConfig;

import org.simpleframework.xml.Root;

/**
 * Overrides no getType, so its journal type is whatever FSJournalConfig returns.
 */
@Root
public class YearlyFSJournalConfig extends FSJournalConfig {

    /** Default constructor used from simpleframework xml-serialization. */
    public YearlyFSJournalConfig() {
    }

}
