/*
 * Holds a removed mail document together with the id it was stored under, exposing that id both as
 * an object and as its string form.
 */
package de.brametor.mailarchive.maildocument;

import de.brametor.mailarchive.archive.box.MailDocumentId;

public class RemovedMailDocument {

	private final MailDocument document;
	private final MailDocumentId mailDocumentId;

	public RemovedMailDocument(MailDocument document, MailDocumentId mailDocumentId) {
		this.document = document;
		this.mailDocumentId = mailDocumentId;
	}

	public MailDocument getDocument() {
		return document;
	}

	public String getFullDocumentId() {
		return mailDocumentId.toString();
	}

	public MailDocumentId getMailDocumentId() {
		return mailDocumentId;
	}
}
