package de.brametor.mailarchive.index;

import de.brametor.mailarchive.archive.box.IBoxHolder;

import org.apache.log4j.Logger;
import org.apache.lucene.util.Version;

/**
 * General class for indexes.
 */
public abstract class AbstractIndex implements IIndex {

	/**
	 * Logger for this class
	 */
	private final Logger logger = Logger.getLogger(AbstractIndex.class);
	private final IBoxHolder boxHolder;

	/**
	 * Final, so every index returns the holder passed to the constructor.
	 */
	@Override
	public final IBoxHolder getBoxHolder() {
		return boxHolder;
	}

	/**
	 * Does nothing so far. Only holding the corresponding boxHolder.
	 * @param boxHolder Parent container of this index.
	 */
	public AbstractIndex(IBoxHolder boxHolder) {
		this.boxHolder = boxHolder;
	}

	/**
	 * Throws unless a subclass overrides it. LuceneIndex returns its configured version.
	 */
	@Override
	public Version getVersion() {
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
