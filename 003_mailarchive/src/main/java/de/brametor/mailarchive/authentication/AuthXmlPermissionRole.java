/*
 * Role reference: holds the name while reading, then the linked AuthXmlRole, whose roles addRoles
 * appends; an unlinked reference adds nothing.
 */
package de.brametor.mailarchive.authentication;

import java.util.Collection;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name="role")
public class AuthXmlPermissionRole extends AbstractAuthXmlPermission {
	@Attribute(name="name")
	public String rolename=null;
	public AuthXmlRole role=null;
	
	@Override
	public void addRoles(Collection<String> roles) {
		if (role!=null) {
			role.addRoles(roles);
		}
	}
	
	
}
