/*
 * Abstract permission entry held in AuthXml user and role lists; subclasses implement addRoles
 * against a caller-supplied collection of role names.
 */
package de.brametor.mailarchive.authentication;

import java.util.Collection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractAuthXmlPermission {

    private static final Logger LOGGER = LogManager.getLogger(AbstractAuthXmlPermission.class);

    public abstract void addRoles(final Collection<String> roleNames);
}
