package de.brametor.mailarchive.event;

import de.brametor.mailarchive.maildocument.MailDocument;

/**
 * Event triggered if mail was received by the mail server.
 */
public class DeliveredEvent {

	private final MailDocument mail;

	/**
	 * Holds the delivered mail as given.
	 */
	public DeliveredEvent(MailDocument mail) {
		this.mail = mail;
	}

	public MailDocument getMail() {
		return mail;
	}
}
