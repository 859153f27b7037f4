/*
 * Authenticates users against an XML file read with Simple XML into an AuthXml tree. Each lookup
 * finds the user's entry, expands its permissions into role strings and passes name, password and
 * roles to the identity service. loadUser and loadUsers reread the file; getUser works from the
 * last successfully read tree.
 */
package de.brametor.mailarchive.authentication;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.IArchive;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import org.apache.log4j.Logger;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.strategy.TreeStrategy;

public class FSXmlAuthenticator extends AbstractAuthenticator {
	private final static Logger LOGGER = Logger.getLogger(FSXmlAuthenticator.class); 
		
	private final IArchive archive;
	private final File file;

	/**
	 * Last successfully read tree; null until a read succeeds, and left unchanged when a later
	 * read fails.
	 */
	private AuthXml authXml = null;

	private AuthXml getAuthXml() {
		if (authXml==null) {
			loadAuthXml();
		} 
		return authXml; 
	}
	
	/**
	 * Fails early if the file is null, missing or unreadable; the file is first read on the first
	 * lookup.
	 */
	public FSXmlAuthenticator(final IArchive archive, final File file) throws ArchiveException {
		this.archive=archive;
		this.file=file;
		if (this.file==null) {
			throw new ArchiveException(archive, "Authentication file must not be null");
		}
		if (!this.file.exists()) {
			throw new ArchiveException(archive, "Authentication file \""+this.file.getAbsolutePath()+"\" does not exist");
		}
		if (!this.file.canRead()) {
			throw new ArchiveException(archive, "Authentication file \""+this.file.getAbsolutePath()+"\" does not exist");
		}
	}

	private static Persister getPersister() {
		// Each call builds a new persister configured with the attribute names "type" and "count".
		Persister res=new Persister(new TreeStrategy("type", "count"));   
		return res;
	}
	
	/**
	 * Assigns the field only when reading succeeds, so after an error it logs and returns the
	 * earlier tree, or null if none was ever read.
	 */
	private AuthXml loadAuthXml() {
		if (file==null) {
			LOGGER.error("Authenticationfile must not be null");
		} else {		
			try {
				authXml=getPersister().read(AuthXml.class, file);
			} catch (Exception ex) {
				LOGGER.error("Error reading Authenticationfile \""+file.getAbsolutePath()+"\"", ex);
			} 
		}
		return authXml;
	}

	/**
	 * Writes the held tree back to the file; AuthXml's persist hook turns linked roles back into
	 * role names first.
	 */
	private void saveAuthXml() {
		if (file==null) {
			LOGGER.error("Authenticationfile must not be null");
		} else {		
			try {
				getPersister().write(authXml, file);
			} catch (Exception ex) {
				LOGGER.error("Error reading Authenticationfile \""+file.getAbsolutePath()+"\"", ex);
			} 
		}
	}
	
	/**
	 * Rereads the file, so edits apply without a restart. Returns null for an unknown or inactive
	 * user.
	 */
	@Override
	public IBennoUserIdentity loadUser(final IArchive archive, final IBennoUserIdentityService identityService, final String postfix, final String username) {
		IBennoUserIdentity userIdentity = null;
		
		final AuthXml xml=loadAuthXml();
		final AuthXmlUser user=xml==null ? null : xml.getUser(username);
		if (user!=null && user.active) {
			String fullUsername=username;
			if (postfix!=null) {
				fullUsername=username+"@"+postfix;
			}
			final Collection<String> roleCollection=new ArrayList<String>();
			user.addRoles(roleCollection);
			final String[] roles = roleCollection.toArray(new String[roleCollection.size()]);
			userIdentity = identityService.newUserIdentity(archive, fullUsername, user.password, roles);
		}
		return userIdentity;
	}

	/**
	 * Unlike loadUser, this checks no active flag and rereads the file only when no tree is held
	 * yet.
	 */
	public IBennoUserIdentity getUser(final IArchive archive, final IBennoUserIdentityService identityService, final String postfix, final String username) {
		IBennoUserIdentity userIdentity = null;
		
		final AuthXmlUser user=getAuthXml().getUser(username);
		if (user!=null) {
			String fullUsername=username;
			if (postfix!=null) {
				fullUsername=username+"@"+postfix;
			}
			final Collection<String> roleCollection=new ArrayList<String>();
			user.addRoles(roleCollection);
			final String[] roles = roleCollection.toArray(new String[roleCollection.size()]);
			userIdentity = identityService.newUserIdentity(archive, fullUsername, user.password, roles);
		}
		return userIdentity;
	}
	
	@Override
	public Collection<IBennoUserIdentity> loadUsers (final IArchive archive, final IBennoUserIdentityService identityService, final String postix) {
		Collection<IBennoUserIdentity> userIdentities = new ArrayList<IBennoUserIdentity>();
		// Rereads the file once; the getUser calls below use this fresh tree and yield one
		// identity per name, inactive users included.
		Set<String> users = loadAuthXml().getUsers();
		for (String user : users) {
			userIdentities.add(getUser(archive, identityService, postix, user)); 
		}
		return userIdentities; 
	}

}
