/*
 * Derives soft-delete metadata from existing metadata, keeping only the hashes, size, standard
 * checksum and timezone.
 */
package de.brametor.mailarchive.bennoarchive.softremove;

import de.brametor.mailarchive.maildocument.Header;
import de.brametor.mailarchive.maildocument.MailMetaData;

import java.util.Date;

public class SoftRemoveMetaData {

	// gibt die SoftDeletedMetaData zurueck
	public static MailMetaData createMailMetaDataForSoftDelete(
			MailMetaData mailMetaData) {

		// immer neues Datum und maildeleted = true
		MailMetaData oldMailMetaData = mailMetaData;

		// Every array argument is replaced by an empty one and one argument by null, so only the
		// copied fields survive; the passed-in metadata object is not modified here.
		MailMetaData newMailMetaData = new MailMetaData(
				oldMailMetaData.getHashHex(), oldMailMetaData.getBennohash(),
				new String[0], new String[0], new String[0], new String[0],
				new String[0], new Date(), false, oldMailMetaData.getSize(),
				new Header[0], new Header[0], null, false, new String[0],
				oldMailMetaData.getStandardChecksum(), true,
				oldMailMetaData.getTimezone());

		return newMailMetaData;

	}
}
