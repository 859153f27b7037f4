/*
 * Archive base with exactly one index, which IndexFactory creates once the AbstractArchive
 * constructor, and with it the first configure call, has finished. Any code reached from configure
 * during construction therefore sees the index as null. optimizeIndex returns whatever that
 * index's optimize reports.
 */
package de.brametor.mailarchive.archive;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.container.IndexFactory;
import de.brametor.mailarchive.config.ContainerArchiveConfig;
import de.brametor.mailarchive.config.IIndexConfig;
import de.brametor.mailarchive.index.IIndex;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractSingleIndexArchive extends AbstractArchive {

	private final IIndex index;
	private final Logger logger = LogManager.getLogger(AbstractSingleIndexArchive.class);

	public AbstractSingleIndexArchive(final Benno benno, final ContainerArchiveConfig config, final IIndexConfig index, final String identifier,
			final boolean readOnly) throws ArchiveException, IOException {
		super(benno, config, identifier, readOnly);
		this.index = IndexFactory.createIndex(benno, index, this, readOnly);
	}

	public IIndex getIndex() {
		return index;
	}

	@Override
	public boolean optimizeIndex() {
		return getIndex().optimize();
	}

}
