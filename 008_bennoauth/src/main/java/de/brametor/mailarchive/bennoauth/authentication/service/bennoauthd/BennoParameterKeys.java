/*
 * Holds the line keys that setParameter dispatches on; each must match the first word of a line in
 * the external service's output.
 */
package de.brametor.mailarchive.bennoauth.authentication.service.bennoauthd;

public final class BennoParameterKeys {

	public static final String ARCHIVE = "ARCHIVE";
	public static final String ROLE = "ROLE";
	public static final String DISPLAYNAME = "DISPLAYNAME";
	public static final String MAIL = "MAIL";
	public static final String USERID = "USERID";
	public static final String FILTER = "FILTER";
	
	private BennoParameterKeys() {
		
	}
}
