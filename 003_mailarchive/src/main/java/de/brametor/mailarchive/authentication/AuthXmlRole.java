/*
 * Named bundle of permissions that users and other roles can include. addRoles walks the entries
 * in list order and lets each append its role strings.
 */
package de.brametor.mailarchive.authentication;

import java.util.ArrayList;
import java.util.Collection;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Root;

@Root(name="role")
public class AuthXmlRole {
	/**
	 * Each XML element name selects the permission class to create; a role may hold mail, domain,
	 * query and role entries but no admin entry.
	 */
	@ElementListUnion({
		@ElementList(entry="mail", inline=true, type=AuthXmlPermissionMail.class),
		@ElementList(entry="domain", inline=true, type=AuthXmlPermissionDomain.class),
		@ElementList(entry="query", inline=true, type=AuthXmlPermissionQuery.class),
		@ElementList(entry="role", inline=true, type=AuthXmlPermissionRole.class)
	})
	public ArrayList<AbstractAuthXmlPermission> permissions = new ArrayList<AbstractAuthXmlPermission>(); 
	public AuthXmlRole() {
		super();
	}
	public void addRoles(Collection<String> roles) {
		// Null entries are skipped; nested role entries expand into their own role's permissions.
		for (AbstractAuthXmlPermission permission : permissions) {
			if (permission!=null) {
				permission.addRoles(roles);
			}
		}
	}
}
