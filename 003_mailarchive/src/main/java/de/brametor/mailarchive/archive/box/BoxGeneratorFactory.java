/*
 * Builds a BoxGenerator from the config's rotation setting, which NameIteratorUtil turns into a
 * name strategy; when no strategy comes back, null is returned instead of a generator.
 */
package de.brametor.mailarchive.archive.box;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.IArchive;
import de.brametor.mailarchive.archive.utils.NameIteratorUtil;
import de.brametor.mailarchive.config.BoxGeneratorConfig;

public class BoxGeneratorFactory {
	public static IBoxGenerator createBoxGenerator(IArchive simpleArchive, BoxGeneratorConfig boxGeneratorConfig, boolean readOnly)
			throws ArchiveException {
		IBoxGenerator boxGenerator = null;
		INameIteratorStrategy strategy = NameIteratorUtil.createNameIteratorStrategy(boxGeneratorConfig.getRotation());
		if (strategy != null && boxGenerator == null) {
			boxGenerator = new BoxGenerator(simpleArchive, boxGeneratorConfig,strategy, readOnly);
		}
		return boxGenerator;
	}

}
