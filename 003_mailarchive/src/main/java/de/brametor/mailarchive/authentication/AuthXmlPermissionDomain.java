/*
 * Domain permission entry: addRoles adds "domain:" plus the name attribute, e.g. name example.org
 * gives "domain:example.org".
 */
package de.brametor.mailarchive.authentication;

import java.util.Collection;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name="domain")
public class AuthXmlPermissionDomain extends AbstractAuthXmlPermission {
	@Attribute(name="name")
	public String domainname=null;
	public AuthXmlPermissionDomain() {
		super();
	}
	@Override
	public void addRoles(Collection<String> roles) {
		roles.add("domain:"+domainname);		
	}
	

}
