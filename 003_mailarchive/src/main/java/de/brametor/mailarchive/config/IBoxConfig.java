/*
 * What every box config offers: identifier, compression type and journal config.
 */
package de.brametor.mailarchive.config;

import de.brametor.mailarchive.archive.box.IBox;

public interface IBoxConfig {

	String getIdentifier();

	IBox.CompressionType getCompression();

	FSJournalConfig getJournal();

}
