/*
 * Builds the archive map from a ConfiguredArchiveGeneratorConfig and keeps it in step with later
 * configurations. updateArchives runs from the constructor and from configure, always with the
 * read-only flag given at construction. Operations such as updateIndex, optimizeIndex, addDocument
 * and close throw UnsupportedOperationException here.
 */
package de.brametor.mailarchive.archive;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.container.ContainerArchive;
import de.brametor.mailarchive.config.ConfiguredArchiveGeneratorConfig;
import de.brametor.mailarchive.config.ContainerArchiveConfig;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.maillistener.FailedArchivingException;
import de.brametor.mailarchive.maillistener.NonFailingArchivingException;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfiguredArchiveGenerator extends AbstractMapArchiveGenerator {

	private static final Logger LOGGER = LogManager.getLogger(ConfiguredArchiveGenerator.class);
	private final boolean readOnly;

	public ConfiguredArchiveGenerator(final Benno benno, final ConfiguredArchiveGeneratorConfig config, final boolean readOnly) {
		super(benno);
		this.readOnly = readOnly;
		updateArchives(config, readOnly);
	}

	/**
	 * Starts from a copy of the current keys, since removing from the live key set would drop map
	 * entries. It crosses off each identifier found again in the config and afterwards closes and
	 * removes the rest. Example: current {a, b} and config {b, c} reconfigure b, create c, then
	 * close and remove a.
	 */
	private void updateArchives(final ConfiguredArchiveGeneratorConfig config, final boolean readOnly) {
		// get a set of current system archive identifiers
		final Set<String> currentSystemArchives = new HashSet<>(getArchiveMap().keySet());

		// create/configure system archives
		for(final ContainerArchiveConfig archiveConfig : config.getArchives()) {
			try {
				final String identifier = archiveConfig.getIdentifier();
				if(getArchiveMap().containsKey(identifier)) {
					// reconfigure existing archive
					final IArchive archive = getArchiveMap().get(identifier);
					archive.configure(archiveConfig);
					currentSystemArchives.remove(identifier);
				}
				else {
					// add new archive
					addArchive(identifier, getArchive(archiveConfig, getBenno(), readOnly));
				}
			}
			catch(final ArchiveException ex) {
				// A failing archive is logged and skipped so the others still run. If
				// reconfiguring an existing archive throws an ArchiveException, the remove above
				// is skipped, so that archive is closed and removed below.
				LOGGER.error(ex);
			}
			catch(final IOException ex) {
				LOGGER.error(ex);
				// An IOException aborts the whole update as an unchecked exception: archives
				// handled so far stay as they are and the removal pass is skipped.
				throw new RuntimeException(ex);
			}
		}

		// remove archives that are not configured anymore
		for(final String identifier : currentSystemArchives) {
			final IArchive archive = getArchiveMap().get(identifier);
			archive.close();
			removeArchive(identifier);
		}
	}

	/**
	 * Every configuration yields a ContainerArchive with the given read-only flag.
	 */
	private IArchive getArchive(final ContainerArchiveConfig archiveConfig, final Benno benno, final boolean readOnly) throws ArchiveException, IOException {
		if(archiveConfig instanceof ContainerArchiveConfig) {
			final ContainerArchiveConfig containerArchiveConfig = archiveConfig;
			return new ContainerArchive(benno, containerArchiveConfig, readOnly);
		} else {
			throw new RuntimeException("bad configuration");
		}
	}

	@Override
	public boolean doesMatch(final MailDocument document) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean updateIndex() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean rebuildIndex() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean checkIntegrity() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean checkConsistency() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean optimizeIndex() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean optimizeRepository() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void close() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void configure(final ConfiguredArchiveGeneratorConfig config) {
		updateArchives(config, readOnly);
	}

	@Override
	public void addDocument(MailDocument document) throws FailedArchivingException, NonFailingArchivingException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

}
