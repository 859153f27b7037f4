package de.brametor.mailarchive.archive.container;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.IArchive;
import de.brametor.mailarchive.archive.box.IBox;
import de.brametor.mailarchive.archive.index.IIndex;
import de.brametor.mailarchive.condition.AbstractCondition;
import de.brametor.mailarchive.config.AbstractContainerConfig;
import de.brametor.mailarchive.config.AbstractIndexConfig;

import org.apache.log4j.Logger;

/**
 * abstract class that describes containers that have one index only
 * !attention all others are not supported yet, e.g. having more than one index
 * per container
 * 
 * @name AbstractSingleIndexContainer.java
 */
public abstract class AbstractSingleIndexContainer extends AbstractContainer
{

    /**
     * reference on the index instance, attention, is set inside the constructor
     * and cannot be changed.
     */
    private final IIndex index;

    /**
     * logger for this class
     */
    private final Logger logger = Logger.getLogger(AbstractSingleIndexContainer.class);

    /**
     * constructor of AbstractSingleIndexContainer, creates the index from the
     * given index settings {@inheritDoc
     * AbstractContainer#AbstractContainer(IArchive, AbstractCondition, String,
     * boolean)}
     * 
     * @throws ArchiveException
     * 
     * @see de.brametor.mailarchive.archive.container.AbstractContainer#
     *      AbstractContainer(de.brametor.mailarchive.archive.IArchive,
     *      de.brametor.mailarchive.condition.AbstractCondition,
     *      java.lang.String, boolean)
     */
    public AbstractSingleIndexContainer(final IArchive archive, final AbstractCondition archiveCondition,
            final AbstractIndexConfig indexSettings, final String identifier, final boolean readOnly)
            throws ArchiveException
    {
        super(archive, archiveCondition, identifier, readOnly);
        // The index is created after the super constructor has run. While getIndex(this) runs, the
        // index field of this container is still null.
        index = indexSettings.getIndex(this);
    }

    /**
     * constructor of AbstractSingleIndexContainer, creates the index from the
     * given index settings {@inheritDoc
     * AbstractContainer#AbstractContainer(IArchive, AbstractContainerConfig,
     * String, boolean)}
     * 
     * @throws ArchiveException
     * 
     * @see de.brametor.mailarchive.archive.container.AbstractContainer#
     *      AbstractContainer(de.brametor.mailarchive.archive.IArchive,
     *      de.brametor.mailarchive.config.AbstractContainerConfig,
     *      java.lang.String, boolean)
     */
    public AbstractSingleIndexContainer(final IArchive archive, final AbstractContainerConfig containerConfig,
            final AbstractIndexConfig indexSettings, final String identifier, final boolean readOnly)
            throws ArchiveException
    {
        super(archive, containerConfig, identifier, readOnly);
        // Same order as the other constructor: while getIndex(this) runs, this container's own
        // index field is still null.
        index = indexSettings.getIndex(this);
    }

    /**
     * returns the single index of this container
     * 
     */
    public IIndex getIndex()
    {
        return this.index;
    }

    /**
     * {@inheritDoc IContainer#getBox()}
     * 
     */
    @Override
    public IBox getBox()
    {
        // Always throws, so callers must not expect a box from single-index containers.
        throw new UnsupportedOperationException("Operation not supported yet");
    }

    /**
     * {@inheritDoc IContainer#optimizeIndex()}
     * 
     */
    @Override
    public boolean optimizeIndex()
    {
        // The result reports only this container's one index. A generator combines the results of
        // all its containers.
        return this.getIndex().optimize();
    }

}
