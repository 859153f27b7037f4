/*
 * Keeps a generator's containers in a map keyed by container id, and sends archiving and index
 * optimization to every container in that map. Subclasses fill the map through addContainer,
 * either into a new HashMap or into a map they pass in. A lookup of an unknown id throws
 * ArchiveNotFoundException instead of returning null. addDocument offers the document to each
 * container in the map's iteration order and treats a container's NonFailingArchivingException as
 * a rejection, not an error.
 */
package de.brametor.mailarchive.archive.container;

import de.brametor.mailarchive.archive.ArchiveNotFoundException;
import de.brametor.mailarchive.archive.IArchive;
import de.brametor.mailarchive.maildocument.DocumentId;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.maillistener.FailedArchivingException;
import de.brametor.mailarchive.maillistener.NonFailingArchivingException;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class AbstractMapContainerGenerator extends AbstractContainerGenerator
{
    private final Logger LOGGER = Logger.getLogger(AbstractMapContainerGenerator.class);
    /**
     * Subclasses share this map through getContainerMap; with the default HashMap the iteration
     * order is not defined, so it is also not defined which accepting container's id addDocument
     * returns.
     */
    private final Map<String, IContainer> containers;

    protected final Map<String, IContainer> getContainerMap()
    {
        return containers;
    }

    @Override
    public final Iterable<IContainer> getContainers()
    {
        return containers.values();
    }

    public AbstractMapContainerGenerator(IArchive archive)
    {
        super(archive);
        this.containers = new HashMap<>();
    }

    /**
     * The given map is assigned, not copied, so changes the caller later makes to it are seen by
     * this generator.
     */
    public AbstractMapContainerGenerator(IArchive archive, final Map<String, IContainer> map)
    {
        super(archive);
        this.containers = map;
    }

    @Override
    public final IContainer getContainer(String containerId) throws ArchiveNotFoundException
    {
        IContainer result = containers.get(containerId);

        if (result == null)
            throw new ArchiveNotFoundException(containerId);
        else
            return result;
    }

    protected final void addContainer(String id, IContainer container)
    {
        containers.put(id, container);
    }

    @Override
    public DocumentId addDocument(MailDocument mailDocument) throws FailedArchivingException,
            NonFailingArchivingException
    {
        DocumentId id = null;

        // A FailedArchivingException from any container is not caught, so it ends the loop and
        // later containers never see the document.
        for (IContainer c : this.getContainers())
        {
            try
            {
                // the id of the last accepting container is returned
                id = c.addDocument(mailDocument);
                if (LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("Store Message in container " + c.getIdentifier() + " as " + id.getFullDocumentId());
                }
            }
            catch (NonFailingArchivingException e)
            {
                if (LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("Message not archived in container \"" + c.getIdentifier() + "\"", e);
                }
                else
                {
                    LOGGER.info("Message not archived in container \"" + c.getIdentifier() + "\"" + e);
                }
            }
        }

        // id is still null here when no container accepted the document, which includes an empty
        // map; that case is reported as a NonFailingArchivingException, the same kind a single
        // container uses for a rejection.
        if (id != null)
        {
            return id;
        }
        else
        {
            throw new NonFailingArchivingException(mailDocument,
                    "Document does not match archiving criteria of any container");
        }
    }

    /**
     * {@inheritDoc IContainerGenerator#optimizeIndex()}
     * 
     * @see de.brametor.mailarchive.archive.container.IContainerGenerator#optimizeIndex()
     */
    @Override
    public boolean optimizeIndex()
    {
        // index opimization should be done for this generator
        // so iterate all containers and do index optimization.
        boolean result = true;
        for (IContainer container : this.getContainers())
        {
            // the container is optimized first so that all containers are
            // optimized even after an earlier optimization failed
            result = container.optimizeIndex() && result;
        }
        // With no containers the loop never runs and the result stays true.
        return result;
    }

}
