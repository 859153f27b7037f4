/*
 * Journal config that adds nothing to FSJournalConfig except the MONTHLY type. Every other setting
 * comes from the base class as read by Simple XML.
 */
package de.brametor.mailarchive.config.xml;

import de.brametor.mailarchive.config.FSJournalConfig;
import de.brametor.mailarchive.config.IFSJournalConfig;

import org.simpleframework.xml.Root;

@Root
public class MonthlyFSJournalConfig extends FSJournalConfig {

    /** Default constructor used from simpleframework xml-serialization. */
    public MonthlyFSJournalConfig() {
    }

    /** {@inheritDoc} */
    @Override
    public IFSJournalConfig.FSJournalType getType() {
        return IFSJournalConfig.FSJournalType.MONTHLY;
    }

}
