/*
 * Mail permission entry: addRoles adds "mail:" plus the address attribute; a null address yields
 * "mail:null" through string concatenation.
 */
package de.brametor.mailarchive.authentication;

import java.util.Collection;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name="mail")
public class AuthXmlPermissionMail extends AbstractAuthXmlPermission {
	@Attribute(name="address")
	public String mailaddress=null;
	public AuthXmlPermissionMail() {
		super();
	}
	@Override
	public void addRoles(Collection<String> roles) {
		roles.add("mail:"+mailaddress);		
	}
	

}
