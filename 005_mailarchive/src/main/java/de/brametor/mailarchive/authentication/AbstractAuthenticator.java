/*
 * Abstract base class that FSXmlAuthenticator extends to implement IAuthenticator; it adds no
 * behavior of its own.
 */
package de.brametor.mailarchive.authentication;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractAuthenticator implements IAuthenticator {

    private static final Logger LOGGER = LogManager.getLogger(AbstractAuthenticator.class);
}
