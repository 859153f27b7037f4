/*
 * Journal config that differs from FSJournalConfig only by reporting the QUARTERLY journal type.
 * All other fields come from the base class.
 */
package de.brametor.mailarchive.config.xml;

import de.brametor.mailarchive.config.FSJournalConfig;
import de.brametor.mailarchive.config.IFSJournalConfig;

import org.simpleframework.xml.Root;

@Root
public class QuarterlyFSJournalConfig extends FSJournalConfig {

    /** Default constructor used from simpleframework xml-serialization. */
    public QuarterlyFSJournalConfig() {
    }

    /** {@inheritDoc} */
    @Override
    public FSJournalType getType() {
        return IFSJournalConfig.FSJournalType.QUARTERLY;
    }
}
