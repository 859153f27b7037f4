package de.brametor.mailarchive.rest.servlets;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.rest.BennoRest;
import de.brametor.mailarchive.utils.ILicense;
import de.syrivo.mailarchive.rest.tools.IBennoLicense;

import jakarta.servlet.http.HttpServlet;

/**
 * Registered by BennoRest; its requests are handled with the next issue.
 */
public class BennoSearchServlet extends HttpServlet {

	public BennoSearchServlet(BennoRest bennoRest, Benno benno, ILicense license, String plugin, IBennoLicense bennoLicense) {
	}
}
