package de.brametor.mailarchive.index;

import de.brametor.mailarchive.archive.box.IBoxHolder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.util.Version;

/*
 * The index maps document properties to document identifier lists.
 * This way, items of metadata can be retrieved given a document property.
 */
public abstract class AbstractIndex implements IIndex {

    private final Logger logger = LogManager.getLogger(AbstractIndex.class);

    private final IBoxHolder boxHolder;

    @Override
    public final IBoxHolder getBoxHolder() {
        return boxHolder;
    }

    /**
     * The box holder is fixed for the lifetime of the index.
     */
    public AbstractIndex(IBoxHolder boxHolder) {
        this.boxHolder = boxHolder;
    }

    /**
     * The Index assigns a version to each
     * Document which it adds to the Lucene
     * standard.
     *
     * @return assigned version of Lucene standard.
     */
    @Override
    public Version getVersion() {
        // Always throws unless a subclass overrides it; LuceneIndex does.
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
