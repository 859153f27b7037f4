package de.brametor.mailarchive.authentication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.log4j.Logger;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;
import org.simpleframework.xml.core.Complete;
import org.simpleframework.xml.core.Persist;

/**
 * Root of the auth file: named roles and users, each keyed by its "name" attribute.
 */
@Root(name="authxml")
public class AuthXml {
    private final static Logger LOGGER = Logger.getLogger(AuthXml.class);
	@Root(name="xmlauth")
	public AuthXml() { 
		super();
	}

	@ElementMap(entry="role", key="name", attribute=true, inline=true)
	private Map<String, AuthXmlRole> roles;
	
	/**
	 * Runs after reading: swaps each user's and each role's role name for the AuthXmlRole object
	 * and clears the name. An unknown name leaves role null, so it adds no roles.
	 */
	@Commit
	@Complete
	public void convertToRoles() {
		for (AbstractAuthXmlPermission permission : getAllPermissions()) {
			if (permission instanceof AuthXmlPermissionRole) {
				final AuthXmlPermissionRole role=((AuthXmlPermissionRole)permission);
				role.role=roles.get(((AuthXmlPermissionRole)permission).rolename);
				role.rolename=null;
				
			} 
		}
	}
	

	
	/**
	 * Runs before writing: turns each resolved role back into its map key by identity, so the file
	 * stores names again.
	 */
	@Persist
	public void convertToRolenames() {
		for (AbstractAuthXmlPermission permission : getAllPermissions()) {
			if (permission instanceof AuthXmlPermissionRole) {
				final AuthXmlPermissionRole rolepermission=((AuthXmlPermissionRole)permission);
				if (rolepermission!=null) {
					for (Entry<String, AuthXmlRole> role : roles.entrySet()) {
						if (role.getValue()==rolepermission.role) {
							rolepermission.rolename=role.getKey();
							rolepermission.role=null;
						}
					}
				}
			} 
		}
	}
	
	/**
	 * The permissions of all users, then those of all roles, as a role can include another role.
	 */
	private List<AbstractAuthXmlPermission> getAllPermissions() {
		final List<AbstractAuthXmlPermission> permissions=new ArrayList<AbstractAuthXmlPermission>();
		for (AuthXmlUser user : users.values()) {
			permissions.addAll(user.permissions);
		}
		for (AuthXmlRole role : roles.values()) {
			permissions.addAll(role.permissions);
		}
		return permissions;
	}
	@ElementMap(entry="user", key="name", attribute=true, inline=true)
	private Map<String, AuthXmlUser> users;
	
	/**
	 * Returns the map's key view, not a copy.
	 */
	public Set<String> getUsers() {
		return users.keySet();
	}
	
	public AuthXmlUser getUser(String username) {
		return users.get(username);
	}
}
