/*
 * Concrete generator that keeps all documents in one filesystem box. It adds nothing to its
 * superclass, whose constructor builds the box and registers it in the state.
 */
package de.brametor.mailarchive.archive.box;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.config.ISingleFSBoxGeneratorConfig;

import org.apache.log4j.Logger;

public class SingleFSBoxGenerator extends AbstractSingleBoxGenerator {

	private static final Logger LOGGER = Logger.getLogger(SingleFSBoxGenerator.class);

	public SingleFSBoxGenerator(final IBoxHolder boxHolder,
			final ISingleFSBoxGeneratorConfig config, final boolean readOnly)
			throws ArchiveException {
		super(boxHolder, config, readOnly);
	}
}
