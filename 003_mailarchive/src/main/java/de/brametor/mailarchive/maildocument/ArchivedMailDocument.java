/*
 * Pairs an archived mail document with the identifier it was stored under; getFullDocumentId
 * renders that identifier through its toString.
 */
package de.brametor.mailarchive.maildocument;

import de.brametor.mailarchive.archive.box.MailDocumentId;

public class ArchivedMailDocument {
	private final MailDocument document;
	private final MailDocumentId mailDocumentId;
	
	public ArchivedMailDocument(MailDocument document, MailDocumentId mailDocumentId) {
		this.document=document;
		this.mailDocumentId=mailDocumentId;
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
