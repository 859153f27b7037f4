/*
 * One user of the auth XML: password, optional salt, active flag and a list of permissions.
 * addRoles turns the permissions into role strings for the identity service.
 */
package de.brametor.mailarchive.authentication;

import java.util.ArrayList;
import java.util.Collection;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Root;

@Root(name="user")
public class AuthXmlUser {
	@Attribute(name="password")
	public String password="";
	/**
	 * Optional; stays null when the attribute is absent.
	 */
	@Attribute(name="salt",required=false)
	public String salt=null;
	/**
	 * Optional; a missing attribute leaves the user active.
	 */
	@Attribute(name="active",required=false)
	public Boolean active=true;
	
	
	/**
	 * Same entries as a role plus admin, so admin states can be granted only directly to a user.
	 */
	@ElementListUnion({
		@ElementList(entry="mail", inline=true, type=AuthXmlPermissionMail.class),
		@ElementList(entry="domain", inline=true, type=AuthXmlPermissionDomain.class),
		@ElementList(entry="query", inline=true, type=AuthXmlPermissionQuery.class),
		@ElementList(entry="role", inline=true, type=AuthXmlPermissionRole.class),
		@ElementList(entry="admin", inline=true, type=AuthXmlPermissionAdmin.class)
	})
	public ArrayList<AbstractAuthXmlPermission> permissions = new ArrayList<AbstractAuthXmlPermission>(); 
	public AuthXmlUser() {
		super();
	}
	public void addRoles(Collection<String> roles){
		// Appends in list order and keeps duplicates, since the caller's collection decides
		// whether they count.
		for (AbstractAuthXmlPermission permission : permissions) {
			if (permission!=null) {
				permission.addRoles(roles);
			}
		}
	}
}
