/*
 * Box config for file-system boxes: directory, subdirs and dirlength values, plus one of four box
 * types.
 */
package de.brametor.mailarchive.config;

public interface IFSBoxConfig extends IBoxConfig {

	enum FSBoxType {
		B64_BENNO, B64_MAILBOX, HEX_BENNO, HEX_MAILBOX;
	}

	@Override
	public FSJournalConfig getJournal();

	public String getDirectory();

	public int getSubdirs();

	public int getDirLength();

	public FSBoxType getFSBoxType();
}
