/*
 * Caches a container in the HTTP session under a caller-chosen key, reloading it through
 * ServletTools when none is cached or its identifier differs, and checks whether a matching one is
 * cached.
 */
package de.brametor.mailarchive.rest.utils;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.container.ContainerNotFoundException;
import de.brametor.mailarchive.archive.container.IContainer;
import de.brametor.mailarchive.rest.servlets.ServletTools;

import jakarta.servlet.http.HttpSession;

public class BennoHttpSessionUtils {
	
	private BennoHttpSessionUtils() { }
	
	public static IContainer getContainer(HttpSession session, String containerName, Benno benno, String sessionKey) throws ContainerNotFoundException {
		IContainer container = (IContainer) session.getAttribute(sessionKey);
		// Case-sensitive match, unlike existsContainerSession, so a name differing only in case
		// passes that check yet reloads here.
		if ((container == null) || (!container.getIdentifier().equals(containerName))) {
			container = ServletTools.getContainer(containerName, benno);
			session.setAttribute(sessionKey, container);
			return container;
		} else {
			return container;
		}	
	}
	
	public static boolean existsContainerSession(HttpSession session, String containerName, String sessionKey) {
		// A null session or identifier throws NullPointerException, reported as false.
		try {
			return (session.getAttribute(sessionKey) != null) &&
					(((IContainer) session.getAttribute(sessionKey))
							.getIdentifier().equalsIgnoreCase(containerName));
		} catch (NullPointerException ex) {
			return false;
		}
	}
	
}
