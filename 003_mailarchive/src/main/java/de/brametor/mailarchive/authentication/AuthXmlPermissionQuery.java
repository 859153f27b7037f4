/*
 * Query permission entry: addRoles adds "query:" plus the term attribute, e.g. term "x" gives
 * "query:x".
 */
package de.brametor.mailarchive.authentication;

import java.util.Collection;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name="query")
public class AuthXmlPermissionQuery extends AbstractAuthXmlPermission {
	@Attribute(name="term")
	public String queryterm=null;	
	public AuthXmlPermissionQuery() {
		super();
	}
	
	@Override
	public void addRoles(Collection<String> roles) {
		roles.add("query:"+queryterm);
	}
	

}
