/*
 * Journal config whose only addition to FSJournalConfig is reporting the WEEKLY journal type. All
 * remaining settings come from the base class.
 */
package de.brametor.mailarchive.config.xml;

import de.brametor.mailarchive.config.FSJournalConfig;
import de.brametor.mailarchive.config.IFSJournalConfig;

import org.simpleframework.xml.Root;

@Root
public class WeeklyFSJournalConfig extends FSJournalConfig {

    /** Default constructor used from simpleframework xml-serialization. */
    public WeeklyFSJournalConfig() {
    }

    /** {@inheritDoc} */
    @Override
    public IFSJournalConfig.FSJournalType getType() {
        return IFSJournalConfig.FSJournalType.WEEKLY;
    }

}
