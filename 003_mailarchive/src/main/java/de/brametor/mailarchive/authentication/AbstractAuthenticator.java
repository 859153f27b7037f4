/*
 * Common base for authenticators; it declares only a logger beyond IAuthenticator.
 */
package de.brametor.mailarchive.authentication;

import org.apache.log4j.Logger;

public abstract class AbstractAuthenticator implements IAuthenticator {
	private final static Logger LOGGER = Logger.getLogger(AbstractAuthenticator.class);
}
