/*
 * Tags a journal config as daily; all fields come from FSJournalConfig.
 */
package de.brametor.mailarchive.config;

import org.simpleframework.xml.Root;

@Root
public class DailyFSJournalConfig extends FSJournalConfig {

	@Override
	public IFSJournalConfig.FSJournalType getType() {
		return IFSJournalConfig.FSJournalType.DAILY;
	}
}
