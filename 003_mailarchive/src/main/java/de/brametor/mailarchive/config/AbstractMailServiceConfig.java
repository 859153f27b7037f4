/*
 * XML base for settings that supply an IMailService, leaving its construction to subclasses.
 */
package de.brametor.mailarchive.config;

import de.brametor.mailarchive.mailservice.IMailService;

import org.simpleframework.xml.Root;

@Root(name = "condition")
public abstract class AbstractMailServiceConfig {
	public abstract IMailService getMailService();
}
