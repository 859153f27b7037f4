/*
 * Base of box configs mapped from XML: it holds the journal choice, an optional id and the
 * compression type, and leaves building the box to subclasses through getBox.
 */
package de.brametor.mailarchive.config;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.box.IBox;
import de.brametor.mailarchive.archive.box.IBoxHolder;
import de.brametor.mailarchive.config.xml.MonthlyFSJournalConfig;
import de.brametor.mailarchive.config.xml.QuarterlyFSJournalConfig;
import de.brametor.mailarchive.config.xml.WeeklyFSJournalConfig;
import de.brametor.mailarchive.config.xml.YearlyFSJournalConfig;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementUnion;
import org.simpleframework.xml.Root;

@Root(name = "box")
public abstract class AbstractBoxConfig implements IBoxConfig {

	/**
	 * The element name picks the journal class, e.g. dailyfsjournal yields a DailyFSJournalConfig
	 * and singlejournal the base FSJournalConfig; none of these elements is marked optional.
	 */
	@ElementUnion({
		@Element(name="singlejournal", type=FSJournalConfig.class),
		@Element(name="dailyfsjournal", type=DailyFSJournalConfig.class),
		@Element(name="weeklyfsjournal", type=WeeklyFSJournalConfig.class),
		@Element(name="monthlyfsjournal", type=MonthlyFSJournalConfig.class),
		@Element(name="quarterlyfsjournal", type=QuarterlyFSJournalConfig.class),
		@Element(name="yearlyfsjournal", type=YearlyFSJournalConfig.class)
	})
	public FSJournalConfig journal;

	@Element(name="id",required=false)
	public String identifier;
	/**
	 * Falls back to none when the compression element is absent.
	 */
	@Element(name="compression",required=false)
	public IBox.CompressionType compression = IBox.CompressionType.none;

	/**
	 * Subclasses build the box for the given parent and read-only flag.
	 */
	public abstract IBox getBox(IBoxHolder parent, boolean readOnly) throws ArchiveException;
	
	@Override
	public String getIdentifier() {
		return identifier;
	}

	@Override
	public IBox.CompressionType getCompression() {
		return compression;
	}

}
