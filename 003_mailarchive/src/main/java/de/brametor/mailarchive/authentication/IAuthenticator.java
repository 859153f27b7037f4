/*
 * Looks up one user or all users of an archive and builds each identity through the given identity
 * service.
 */
package de.brametor.mailarchive.authentication;

import de.brametor.mailarchive.archive.IArchive;

import java.util.Collection;

public interface IAuthenticator {
	IBennoUserIdentity loadUser (IArchive archive, IBennoUserIdentityService identityService, String postfix, String username) ;

	Collection<IBennoUserIdentity> loadUsers (IArchive archive, IBennoUserIdentityService identityService, String postix) ;
}
