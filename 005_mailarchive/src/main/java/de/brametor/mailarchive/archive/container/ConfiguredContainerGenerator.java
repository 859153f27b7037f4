/*
 * Keeps the containers of one archive in step with a ConfiguredContainersConfig and spreads
 * document operations over them. The constructor and configure both run updateContainers, which
 * builds containers missing from the map, reconfigures redundancy containers, and closes and drops
 * any container the config no longer names. The add, remove, journal, optimize and shutdown
 * methods then walk the shared identifier-to-container map, which HashMap iterates in no fixed
 * order.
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
import de.brametor.mailarchive.config.RedundancyContainerConfig;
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class manages the containers for a configuration file.
 */
public class ConfiguredContainerGenerator implements IContainerGenerator
{
	private static final Logger LOGGER = LogManager.getLogger(ConfiguredContainerGenerator.class);

	private final Map<String, IContainer> containers;
	private final IArchive archive;
	private final Benno benno;
	private final boolean readOnly;
	/**
	 * Reset to false at the start of each addDocument call and set to true once any container has
	 * stored the document.
	 */
	private boolean mailArchived;

	public ConfiguredContainerGenerator(final Benno benno,
		  final IArchive archive,
		  final ConfiguredContainersConfig config,
		  final boolean readOnly) throws IOException, ConfigurationException
	{
		this.archive = archive;
		this.benno = benno;
		this.readOnly = readOnly;
		containers = new HashMap<>();

		// The fields must already be assigned here, because getContainer reads archive, benno and
		// readOnly while building the containers.
		updateContainers(config);
	}

	private void updateContainers(final ConfiguredContainersConfig config) throws ConfigurationException
	{
		// Snapshot of the identifiers present before this update. Each identifier the config still
		// names is struck out, and whatever is left is closed and removed; when called from the
		// constructor the set starts empty.
		Set<String> currentSystemContainers = new HashSet<>();
		currentSystemContainers.addAll(getContainerMap().keySet());

		for (ContainerConfig container : config.containers)
		{
			LOGGER.info(container.getIdentifier());
			// Only identifiers not yet in the map are built, and they get an index. A regular
			// container already present is kept as it is and is not reconfigured here.
			if (!getContainerMap().containsKey(container.getIdentifier()))
			{
				// add previously not configured container
				configureContainerInContainerMap(container, true);
			}

			currentSystemContainers.remove(container.getIdentifier());
		}

		// Redundancy containers are built without an index (null index config, indexActive false).
		// They are passed on every update, so one that already exists gets configure called with
		// the new settings.
		if(config.redundancyContainers != null && config.redundancyContainers.stream().count() > 0)
		{
			for (RedundancyContainerConfig redundancyContainer : config.redundancyContainers)
			{
				ContainerConfig container = new ContainerConfig(redundancyContainer.getIdentifier(), redundancyContainer.getCondition(),
					  redundancyContainer.isReadOnly(), null, redundancyContainer.getBoxGenerator(), redundancyContainer.isScidActive());
				configureContainerInContainerMap(container, false);

				currentSystemContainers.remove(container.getIdentifier());
			}
		}

		// close all containers not found in config
		for (String identifier : currentSystemContainers)
		{
			// Example: the map holds a, b and c, and the config names a and c, so the set ends as
			// {b} and b is closed and removed. Removing from the map is fine here because the loop
			// walks the separate set.
			IContainer container = getContainerMap().get(identifier);
			container.close();
			removeContainer(identifier);
		}
	}

	private void configureContainerInContainerMap(final ContainerConfig container, boolean indexActive) throws ConfigurationException
	{
		try
		{
			if (getContainerMap().containsKey(container.identifier))
			{
				// update previously configured container
				getContainerMap().get(container.identifier).configure(container);
			}
			else
			{
				addContainer(container.identifier, getContainer(benno, container, readOnly, indexActive));
			}

		}
		catch (ArchiveException ex)
		{
			// An ArchiveException is only logged, so that container is left out of the map or
			// keeps its old settings, and the update goes on. An IOException instead aborts the
			// update as a ConfigurationException.
			LOGGER.error("", ex);
		}
		catch (IOException e)
		{
			throw new ConfigurationException(getArchive(), e);
		}
	}

	private IContainer getContainer(final Benno benno, final IContainerConfig container, final boolean readOnly, final boolean indexActive) throws ArchiveException, IOException
	{
		// Only ISimpleContainerConfig is supported; any other type, or null, ends in the
		// RuntimeException below. The two branches differ only in activateIndex, which attaches
		// the index named in the config.
		if (container instanceof ISimpleContainerConfig)
		{
			ISimpleContainerConfig containerConfig = (ISimpleContainerConfig) container;

			if (indexActive)
			{
				return new SimpleContainer.Builder(archive,
					  containerConfig.getBoxGenerator(),
					  container.getCondition(),
					  container.getIdentifier(),
					  readOnly,
					  container.isScidActive())
					  .activateIndex(benno, container.getIndex())
					  .build();
			}
			else
			{
				return new SimpleContainer.Builder(archive,
					  containerConfig.getBoxGenerator(),
					  container.getCondition(),
					  container.getIdentifier(),
					  readOnly,
					  container.isScidActive())
					  .build();
			}
		}

		throw new RuntimeException("bad config");
	}

	@Override
	public final IArchive getArchive()
	{
		return archive;
	}

	protected final Map<String, IContainer> getContainerMap()
	{
		return containers;
	}

	/**
	 * Get all containers.
	 *
	 * @return all containers
	 */
	@Override
	public final Iterable<IContainer> getContainers()
	{
		return containers.values();
	}

	@Override
	public final IContainer getContainer(String name) throws ArchiveNotFoundException
	{
		// Lookup is by exact identifier. An unknown or null name gives ArchiveNotFoundException
		// rather than null.
		IContainer container = containers.get(name);
		if (container == null)
		{
			throw new ArchiveNotFoundException(name);
		}
		return container;
	}

	protected final void addContainer(final String identifier, final IContainer container)
	{
		containers.put(identifier, container);
	}

	protected final void removeContainer(final String identifier)
	{
		containers.remove(identifier);
	}

	@Override
	public ArchivedMailDocument addDocument(final MailDocument document) throws FailedArchivingException, NonFailingArchivingException
	{
		ArchivedMailDocument archivedMailDocument = null;
		// Counts the containers visited. It stays 0 only when the map is empty, which is the case
		// reported below as FailedArchivingException.
		int containerCounter = 0;

		mailArchived = false;
		for (IContainer container : getContainers())
		{
			containerCounter++;
			try
			{
				// check if SCID is available
				if(!container.getIdentifier().equalsIgnoreCase("sysdata") && container.isScidActive() && document.getMetaData().getScid().equals(""))
				{
					// Reached for a container not named sysdata (ignoring case) that has SCID
					// active while the mail's SCID is empty. The exception is built only for the
					// log, and the container is skipped.
					FailedArchivingException fae = new FailedArchivingException(document, "There is no SCID Tag in mail for identifying the correct container");
					if (LOGGER.isDebugEnabled())
					{
						LOGGER.warn("Message not archived in container \"" + container.getIdentifier() + "\": " + fae);
					}
					continue;
				}
				// The document goes to every container that accepts it, and this variable keeps
				// the last success. Example: A stores it, B throws NonFailingArchivingException
				// and C stores it, giving C's result, though HashMap order decides which container
				// is last. A FailedArchivingException leaves the method at once.
				archivedMailDocument = container.addDocument(document);
				mailArchived = true;

				// log
				if (LOGGER.isInfoEnabled())
				{
					String scidPath = "";
					if(container.isScidActive())
					{
						scidPath = document.getMetaData().getScid() + "/";
					}

					LOGGER.info("Store Message in container " + container.getIdentifier() + "/" + scidPath + archivedMailDocument.getFullDocumentId());
				}
			}
			catch (NonFailingArchivingException ex)
			{
				if (LOGGER.isDebugEnabled())
				{
					LOGGER.debug("Message not archived in container \"" + container.getIdentifier() + "\"", ex);
				}
			}
		}

		if (containerCounter == 0)
		{
			throw new FailedArchivingException(document, "No write permission on any container");
		}

		if (!mailArchived || archivedMailDocument == null)
		{
			LOGGER.info("Caution : mail " + document.toString() + " was not archived in any container.");
			throw new NonFailingArchivingException(document, "Document does not match archiving criteria of any container");
		}

		return archivedMailDocument;
	}

	@Override
	public void removeDocument(final MailDocument document) throws ArchiveException, IOException,
		  FailedArchivingException,
		  NonFailingArchivingException
	{
		int containerCounter = 0;

		RemovedMailDocument removedMailDocument = null;
		for (IContainer container : getContainers())
		{
			containerCounter++;
			try
			{
				// Overwritten on each normal return, so the check below sees only the result of
				// the last container that did not throw.
				removedMailDocument = container.removeDocument(document);
			}
			catch (NonFailingArchivingException ex)
			{
				if (LOGGER.isDebugEnabled())
				{
					LOGGER.debug("Message not removed from container \"" + container.getIdentifier() + "\"", ex);
				}
			}
		}

		if (containerCounter == 0)
		{
			throw new FailedArchivingException(document, "No write permission on any container");
		}

		if (removedMailDocument == null)
		{
			throw new NonFailingArchivingException(document, "Document does not match archiving criteria of any container");
		}
	}

	public boolean optimizeIndex()
	{
		boolean successful = true;
		for (IContainer container : getContainers())
		{
			// The container call comes first so that && never skips it, and every index is still
			// optimized after a failure. The result is true only if all succeeded, and true when
			// there are no containers.
			successful = container.optimizeIndex() && successful;
		}

		return successful;
	}

	@Override
	public void shutdown()
	{
		//close all containers
		for (IContainer container : getContainers())
		{
			container.close();
		}
	}

	@Override
	public void configure(ConfiguredContainersConfig config) throws ConfigurationException
	{
		updateContainers(config);
	}

	@Override
	public void addRemoveRepoJournalEntry(final RemovedMailDocument removedMailDocument) throws FailedArchivingException
	{
		int containerCounter = 0;
		for (IContainer container : getContainers())
		{
			containerCounter++;
			// Each container gets the entry in turn; a FailedArchivingException from one stops the
			// loop before the rest.
			container.addRemoveRepoJournalEntry(removedMailDocument);
		}
	}
}
