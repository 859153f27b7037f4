/*
 * Ends the caller's HTTP session, if there is one, and answers {"logout": true}, or {"logout":
 * false} when there was none; GET and POST both run doProccess.
 */
package de.brametor.mailarchive.rest.servlets;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.rest.BennoRest;
import de.brametor.mailarchive.rest.utils.JsonUtils;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.Collections;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Ends the client's session, and with it the containers and last query cached there.
 */
public class BennoLogoutServlet extends HttpServlet {

	private static final Logger LOGGER = LogManager.getLogger(BennoLogoutServlet.class);
	private final BennoRest bennoRest;
	private final Benno benno;

	public BennoLogoutServlet(BennoRest bennoRest, Benno benno) {
		this.bennoRest = bennoRest;
		this.benno = benno;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		doProccess(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		doProccess(request, response);
	}

	private void doProccess(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setContentType("application/json; charset=UTF-8");
		// getSession(false) does not create a session just to end it, so a client without one gets
		// false.
		HttpSession session = request.getSession(false);
		boolean loggedOut = session != null;
		if (loggedOut) {
			LOGGER.debug("Session " + session.getId() + " ended");
			// Invalidating drops every session attribute, among them lastQuery, which the search
			// servlet sets.
			session.invalidate();
		}
		JsonUtils.write(Collections.singletonMap("logout", loggedOut), response.getWriter());
	}
}
