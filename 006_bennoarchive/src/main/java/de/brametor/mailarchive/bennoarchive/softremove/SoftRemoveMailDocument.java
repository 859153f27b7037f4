/*
 * Builds a mail document from a removed mail that keeps the original mail bytes but swaps in
 * soft-delete metadata from SoftRemoveMetaData. The private constructor exists so the public one
 * can pass the converted metadata through this(...).
 */
package de.brametor.mailarchive.bennoarchive.softremove;

import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.maildocument.MailMetaData;
import de.brametor.mailarchive.maildocument.RemovedMailDocument;

public class SoftRemoveMailDocument extends MailDocument {

	private SoftRemoveMailDocument(byte[] mailData, MailMetaData metaData) {
		super(mailData, metaData);
	}

	public SoftRemoveMailDocument(RemovedMailDocument mailDocument) {

		this(mailDocument.getDocument().getMailData(), createNewMailMetaData(mailDocument
				.getDocument().getMetaData()));
	}

	private static MailMetaData createNewMailMetaData(MailMetaData mailMetaData) {
		return SoftRemoveMetaData.createMailMetaDataForSoftDelete(mailMetaData);
	}
}
