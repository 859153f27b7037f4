package de.brametor.mailarchive.mailservice;

/**
 * Beschreibt einen Bearbeiter von mailservices. 
 * 
 *
 */
public interface IMailServiceHost {

	/**
	 * Registriert einen neuen Mailservice
	 */
	public abstract IMailService registerService(IMailService newService);
}
