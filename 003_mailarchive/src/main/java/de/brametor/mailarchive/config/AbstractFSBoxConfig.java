/*
 * Adds a box's file-system layout to the box config: a directory plus subdirs and dirlength
 * settings, all required XML elements, while FS box creation and getFSBoxType are left to
 * subclasses.
 */
package de.brametor.mailarchive.config;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.box.AbstractFSBox;
import de.brametor.mailarchive.archive.box.IBoxHolder;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public abstract class AbstractFSBoxConfig extends AbstractBoxConfig implements IFSBoxConfig {
	
	@Element(name="directory")
	public String directory = "";
	@Element(name="subdirs")
	public int subdirs = 3;
	@Element(name="dirlength")
	public int dirLength = 2;
	
	@Override
	public FSJournalConfig getJournal() {
		return journal;
	}

	@Override
	public abstract AbstractFSBox getBox(IBoxHolder parent, boolean readOnly) throws ArchiveException;
	
	/**
	 * This overload takes a directory argument in addition to parent and readOnly.
	 */
	public abstract AbstractFSBox getBox(IBoxHolder parent, String directory, boolean readOnly) throws ArchiveException;

	@Override
	public String getDirectory() {
		return directory;
	}

	@Override
	public int getSubdirs() {
		return subdirs;
	}

	@Override
	public int getDirLength() {
		return dirLength;
	}
}
