/*
 * Keeps a map from container identifier to live container and passes each archive operation on to
 * every container in it. The constructor and configure both run updateContainers, which
 * reconfigures containers whose identifier is still listed, builds new ones for new identifiers,
 * and closes and drops the rest. addDocument and removeDocument offer a mail to each container in
 * turn. A NonFailingArchivingException from a container means "not for this container", and the
 * call only fails when no container took the mail. Containers are visited in HashMap iteration
 * order, which is undefined.
 */
package de.brametor.mailarchive.archive.container;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.ArchiveNotFoundException;
import de.brametor.mailarchive.archive.IArchive;
import de.brametor.mailarchive.config.ConfigurationException;
import de.brametor.mailarchive.config.ConfiguredContainersConfig;
import de.brametor.mailarchive.config.ContainerConfig;
import de.brametor.mailarchive.config.IContainerConfig;
import de.brametor.mailarchive.config.ISimpleContainerConfig;
import de.brametor.mailarchive.maildocument.ArchivedMailDocument;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.maildocument.RemovedMailDocument;
import de.brametor.mailarchive.maillistener.FailedArchivingException;
import de.brametor.mailarchive.maillistener.NonFailingArchivingException;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Abstraction of a set of {@link de.brametor.mailarchive.archive.container.SimpleContainer}s.
 *
 * Mails are handed to every container, which stores them if they match its
 * {@link de.brametor.mailarchive.condition.AbstractCondition}.
 *
 */
public class ConfiguredContainerGenerator implements IContainerGenerator {

    private static final Logger LOGGER = Logger.getLogger(ConfiguredContainerGenerator.class);
    private final Map<String, IContainer> containers;
    private final IArchive archive;
    private final Benno benno;
	private final boolean readOnly;

    public ConfiguredContainerGenerator(Benno benno, IArchive archive, ConfiguredContainersConfig config, boolean readOnly)
    		throws IOException, ConfigurationException {
        this.archive = archive;
        this.benno = benno;
        this.readOnly = readOnly;
        // The map must exist before updateContainers runs, because that method both reads and
        // fills it.
        containers = new HashMap<String, IContainer>();
        updateContainers(config);
    }

    private void updateContainers(ConfiguredContainersConfig config) throws ConfigurationException {
        // The current identifiers are copied into a separate set, so the second loop can remove
        // entries from the map while it iterates over the copy. Each identifier still found in the
        // configuration is struck from the set, which leaves only the ones to close.
        Set<String> unconfiguredContainers = new HashSet<String>();
        unconfiguredContainers.addAll(getContainerMap().keySet());
        for (ContainerConfig container: config.containers) {
        	unconfiguredContainers.remove(container.identifier);
        	try {
	        	// If two configuration entries share identifier "a", the first builds a new
	        	// container and the second finds "a" in the map and reconfigures that same
	        	// container.
	        	if (getContainerMap().containsKey(container.identifier)) {
	        		getContainerMap().get(container.identifier).configure(container);
	        	} else {
	        		addContainer(container.identifier, getContainer(benno, container, this.archive, readOnly));
	        	}
        	} catch (ArchiveException ex) {
        		// An ArchiveException from building one container is only logged: that container
        		// is left out and the loop goes on with the others. An IOException aborts the
        		// whole update as a ConfigurationException.
        		LOGGER.error(null, ex);
        	} catch (IOException e) {
        		throw new ConfigurationException(getArchive(), e);
        	}
        }
        // containers no longer present in the configuration are closed and dropped
        for (String identifier: unconfiguredContainers) {
        	IContainer container = getContainerMap().get(identifier);
        	// The container is closed before its entry is dropped, since nothing here can reach it
        	// once it is out of the map.
        	container.close();
        	removeContainer(identifier);
        }
    }

    private IContainer getContainer(Benno benno, IContainerConfig container, IArchive archive, boolean readOnly) throws ArchiveException, IOException {
		// Only simple container configurations can become containers. Any other type fails with an
		// unchecked exception rather than a ConfigurationException.
		if (container instanceof ISimpleContainerConfig) {
			ISimpleContainerConfig containerConfig = (ISimpleContainerConfig)container;
			return new SimpleContainer(benno, archive, containerConfig, readOnly);
		} else {
			throw new RuntimeException("bad config");
		}
	}

	public final IArchive getArchive() {
        return this.archive;
    }

    protected final Map<String, IContainer> getContainerMap() {
        return containers;
    }

    public final Iterable<IContainer> getContainers() {
        return getContainerMap().values();
    }

    public final IContainer getContainer(String name) throws ArchiveNotFoundException {
        IContainer container = getContainerMap().get(name);
        if (container == null) {
        	throw new ArchiveNotFoundException(name);
        }
        return container;
    }

    protected final void addContainer(String identifier, IContainer container) {
        getContainerMap().put(identifier, container);
    }

    protected final void removeContainer(String identifier) {
    	getContainerMap().remove(identifier);
    }

    /**
     * Offers the document to all containers.
     *
     * Each container whose {@link de.brametor.mailarchive.condition.AbstractCondition} matches stores the document.
     *
     * @param document The document to be added
     * @return The archived document of the last container that stored it.
     */
    public ArchivedMailDocument addDocument(MailDocument document) throws FailedArchivingException, NonFailingArchivingException {
        ArchivedMailDocument archivedMailDocument = null; //never matched
        int containerCounter = 0;
        for(IContainer container: getContainers()) {
            containerCounter++;
        	try {
		        // A container other than "sysdata" (compared case-insensitively) that has SCID
		        // active skips a mail whose SCID is the empty string. The exception built here
		        // only carries the reason into the log and is not thrown, so the loop moves on to
		        // the next container.
		        if (!container.getIdentifier().toLowerCase().equals("sysdata")
	        		&& container.isScidActive() && document.getMetaData().getScid().equals("")) {
		        	FailedArchivingException fae = new FailedArchivingException(document,
		        			"There is no SCID Tag in mail for identifying the correct container");
		            if (LOGGER.isDebugEnabled()) {
		            	LOGGER.warn("Message not archived in container \"" + container.getIdentifier() + "\": " + fae.toString());
		            }
		        } else {
		        	// Each container that does not throw overwrites the result. With container A
		        	// storing the mail and B throwing NonFailingArchivingException, the caller
		        	// gets A's document in either visiting order.
		        	archivedMailDocument = container.addDocument(document);
		        	if (LOGGER.isInfoEnabled()) {
		        		String scidPath = "";
		        		if (container.isScidActive()){
		        			scidPath = document.getMetaData().getScid() + "/";
		        		}
		        		LOGGER.info("Store Message in container " + container.getIdentifier() +"/"+ scidPath + archivedMailDocument.getFullDocumentId());
		        	}
		        }
        	} catch(NonFailingArchivingException ex) {
        		// just do nothing and try next container
        		if (LOGGER.isDebugEnabled()) {
        			LOGGER.debug("Message not archived in container \"" + container.getIdentifier() + "\"", ex);
        		}
        	}
        }

        // The counter counts visited containers, so it is zero only when the map holds no
        // containers at all.
        if (containerCounter == 0) {
        	throw new FailedArchivingException(document, "No write permission on any container");
        }
    	// Reached when every container skipped the mail, or when the last container that did not
    	// throw returned null.
    	if (archivedMailDocument == null) {
    		throw new NonFailingArchivingException(document, "Document does not match archiving criteria of any container");
    	}
    	return archivedMailDocument;
    }

    public void removeDocument(MailDocument document, String mode) throws ArchiveException, IOException, FailedArchivingException, NonFailingArchivingException {
    	int containerCounter = 0;
    	 RemovedMailDocument removedMailDocument = null; //never matched
        for(IContainer container: getContainers()) {
            containerCounter++;
            try {
            	// Only the result of the last container whose call did not throw is kept. It
            	// serves just the null check below, and nothing is returned.
            	removedMailDocument = container.removeDocument(document, mode);
            } catch(NonFailingArchivingException ex) {
            	// just do nothing and try next container
            	if (LOGGER.isDebugEnabled()) {
            		LOGGER.debug("Message not removed from container \"" + container.getIdentifier() + "\"", ex);
            	}
            }
        }
        if (containerCounter == 0) {
	        throw new FailedArchivingException(document, "No write permission on any container");
	    }
        if (removedMailDocument == null) {
        	throw new NonFailingArchivingException(document, "Document does not match archiving criteria of any container");
        }
    }

    public boolean optimizeIndex() {
    	boolean successful = true;
    	for (IContainer container: getContainers()) {
    		// The container's call comes first in the conjunction, so every index is optimized
    		// even after an earlier one fails. With the operands swapped, short-circuiting would
    		// skip the rest.
    		successful = container.optimizeIndex() && successful;
    	}
    	return successful;
    }

	public void shutdown() {
		for(IContainer container: getContainers()) {
    		container.close();
    	}
	}

	public void configure(ConfiguredContainersConfig config) throws ConfigurationException {
		updateContainers(config);
	}

	public void addRemoveRepoJournalEntry(MailDocument document) throws FailedArchivingException {
		int containerCounter = 0;
    	 RemovedMailDocument removedMailDocument = null; //never matched
		for(IContainer container: getContainers()) {
            containerCounter++;
            // Every container gets the entry and decides for itself whether the mail matches. Its
            // boolean result is ignored, and a FailedArchivingException from one container stops
            // the loop for the rest.
            container.addRemoveRepoJournalEntry(document);
        }
	}
}
