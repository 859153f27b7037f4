package de.brametor.mailarchive.authentication;

/**
 * Identity built for an authenticated user; it declares only toString.
 */
public interface IBennoUserIdentity {

	String toString();
	
}
