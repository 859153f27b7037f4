/*
 * Base type for permission entries of the auth XML; each subclass appends role strings to a
 * caller's collection.
 */
package de.brametor.mailarchive.authentication;

import java.util.Collection;

import org.apache.log4j.Logger;

public abstract class AbstractAuthXmlPermission {
	private final static Logger LOGGER = Logger.getLogger(AbstractAuthXmlPermission.class);
	public AbstractAuthXmlPermission() {
		super();
	}
	public abstract void addRoles(Collection<String> roles);
}
