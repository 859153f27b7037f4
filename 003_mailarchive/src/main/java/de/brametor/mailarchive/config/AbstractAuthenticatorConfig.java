/*
 * XML-mapped base for settings that produce an IAuthenticator bound to a given archive; subclasses
 * do the construction and may fail with ArchiveException.
 */
package de.brametor.mailarchive.config;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.IArchive;
import de.brametor.mailarchive.authentication.IAuthenticator;

import org.simpleframework.xml.Root;

@Root
public abstract class AbstractAuthenticatorConfig {
	public abstract IAuthenticator getAuthenticator(IArchive archive) throws ArchiveException;
}
