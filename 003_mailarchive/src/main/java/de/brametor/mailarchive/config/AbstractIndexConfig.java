/*
 * XML base, mapped to the index element, for settings that build an IIndex over a box holder;
 * creation may fail with ArchiveException or IOException.
 */
package de.brametor.mailarchive.config;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.box.IBoxHolder;
import de.brametor.mailarchive.archive.index.IIndex;

import java.io.IOException;

import org.simpleframework.xml.Root;

@Root(name = "index")
public abstract class AbstractIndexConfig {
	public abstract IIndex getIndex(IBoxHolder holder) throws ArchiveException, IOException;
}
