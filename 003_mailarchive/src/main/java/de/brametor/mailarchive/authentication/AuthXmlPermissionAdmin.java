/*
 * Admin permission entry: addRoles adds the state attribute as the enum constant's name, so the
 * caller's collection gets "ADMIN" or "REVISOR".
 */
package de.brametor.mailarchive.authentication;

import java.util.Collection;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name="admin")
public class AuthXmlPermissionAdmin extends AbstractAuthXmlPermission {
	public static enum AdminState {
		ADMIN,
		REVISOR
	}
	@Attribute(name="state")
	public AdminState adminState=null;
	public AuthXmlPermissionAdmin() {
		super();
	}
	@Override
	public void addRoles(Collection<String> roles) {
		roles.add(adminState.toString());		
	}
	

}
