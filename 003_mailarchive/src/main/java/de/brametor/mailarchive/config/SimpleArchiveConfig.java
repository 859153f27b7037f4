/*
 * Archive config read from XML that pairs one index config with one box generator config; Simple
 * XML picks each concrete class from the element name it finds, and the getters return those
 * objects unchanged.
 */
package de.brametor.mailarchive.config;

import de.brametor.mailarchive.config.xml.MinutelyFSBoxGeneratorConfig;
import de.brametor.mailarchive.config.xml.MonthlyFSBoxGeneratorConfig;
import de.brametor.mailarchive.config.xml.QuarterlyFSBoxGeneratorConfig;
import de.brametor.mailarchive.config.xml.SingleFSBoxGeneratorConfig;
import de.brametor.mailarchive.config.xml.WeeklyFSBoxGeneratorConfig;
import de.brametor.mailarchive.config.xml.YearlyFSBoxGeneratorConfig;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementUnion;
import org.simpleframework.xml.Root;

@Root
public class SimpleArchiveConfig extends AbstractArchiveConfig implements ISimpleArchiveConfig {

	/**
	 * The only element offered is luceneindex, which maps to LuceneIndexConfig.
	 */
	@ElementUnion({
		@Element(name="luceneindex",type=LuceneIndexConfig.class)
	})
	public IIndexConfig index;
	
	/**
	 * Six element names map to generator classes, e.g. weeklyfsbox yields a
	 * WeeklyFSBoxGeneratorConfig; none of them is marked optional.
	 */
	@ElementUnion({
		@Element(name="singlefsbox", type=SingleFSBoxGeneratorConfig.class),
		@Element(name="minutelyfsbox", type=MinutelyFSBoxGeneratorConfig.class),
		@Element(name="weeklyfsbox", type=WeeklyFSBoxGeneratorConfig.class),
		@Element(name="monthlyfsbox", type=MonthlyFSBoxGeneratorConfig.class),
		@Element(name="quarterlyfsbox", type=QuarterlyFSBoxGeneratorConfig.class),
		@Element(name="yearlyfsbox", type=YearlyFSBoxGeneratorConfig.class)
	})
	public IBoxGeneratorConfig boxGenerator;
	
	@Override
	public IIndexConfig getIndex() {
		return index;
	}
	
	@Override
	public IBoxGeneratorConfig getBoxGenerator() {
		return boxGenerator;
	}

}
