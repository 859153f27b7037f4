package de.brametor.mailarchive.authentication;

import de.brametor.mailarchive.archive.IArchive;

/**
 * Builds a user identity from archive, full user name, password and role strings.
 */
public interface IBennoUserIdentityService {
	IBennoUserIdentity newUserIdentity (final IArchive archive, final String fullUsername, final String password, final String[] roles) ;
}
