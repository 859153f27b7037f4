/*
 * Builds the search index for a box holder from its index config.
 */
package de.brametor.mailarchive.archive.container;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.box.IBoxHolder;
import de.brametor.mailarchive.config.IIndexConfig;
import de.brametor.mailarchive.config.LuceneIndexConfig;
import de.brametor.mailarchive.index.IIndex;
import de.brametor.mailarchive.index.LuceneIndex;

import java.io.IOException;

public class IndexFactory
{
	/**
	 * Only LuceneIndexConfig yields an index. Any other type, or null (instanceof is false for
	 * null), ends in RuntimeException.
	 */
	public static IIndex createIndex(Benno benno, IIndexConfig index, IBoxHolder boxHolder, boolean readOnly) throws ArchiveException, IOException
	{
		if (index instanceof LuceneIndexConfig)
		{
			LuceneIndexConfig indexConfig = (LuceneIndexConfig) index;
			return new LuceneIndex(benno, boxHolder, indexConfig);
		}
		else
		{
			throw new RuntimeException("bad config");
		}
	}
}
