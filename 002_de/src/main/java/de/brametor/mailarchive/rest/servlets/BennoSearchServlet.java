/*
 * Serves searches as JSON through BennoStatsApiImpl, with no mail parts and no statistics. When
 * built with a plugin name, doProccess first runs the licence gate in pluginRefusal. It then
 * stores the query in the session, maps the request parameters with their defaults onto
 * BennoStatsApi.search, and writes the answer. Exceptions become statuses: an unknown container
 * gives 200 with an error body, bad parameters or a bad query give 400, and anything else gives
 * 500.
 */
package de.brametor.mailarchive.rest.servlets;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.container.ContainerNotFoundException;
import de.brametor.mailarchive.rest.BennoRest;
import de.brametor.mailarchive.rest.api.BennoStatsApi;
import de.brametor.mailarchive.rest.api.BennoStatsApiImpl;
import de.brametor.mailarchive.rest.utils.JsonUtils;
import de.brametor.mailarchive.search.BadRequestException;
import de.brametor.mailarchive.search.lucene.LuceneEmailIndex;
import de.brametor.mailarchive.utils.ILicense;
import de.brametor.mailarchive.utils.LicenseException;
import de.syrivo.mailarchive.rest.tools.IBennoLicense;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Searches a container and answers one page of hits as JSON. Parameters: archive, query, scid,
 * limit (10), page (0), sortBy (SortableDate), ascending (false), format.
 *
 * Registered with a plugin name (e.g. "kopano") it searches only for a licence that names the
 * plugin and has not expired, or while the plugin's test period runs: bennoPluginTestPeriodCheck
 * answers null then, else the reason it refuses.
 */
public class BennoSearchServlet extends HttpServlet {

	private static final Logger LOGGER = LogManager.getLogger(BennoSearchServlet.class);
	private final BennoRest bennoRest;
	private final Benno benno;
	private final ILicense license;
	/**
	 * A null plugin turns the licence gate off.
	 */
	private final String plugin;
	private final IBennoLicense bennoLicense;

	public BennoSearchServlet(BennoRest bennoRest, Benno benno, ILicense license, String plugin, IBennoLicense bennoLicense) {
		this.bennoRest = bennoRest;
		this.benno = benno;
		this.license = license;
		this.plugin = plugin;
		this.bennoLicense = bennoLicense;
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
		String archive = request.getParameter("archive");
		String query = request.getParameter("query");
		try {
			if (plugin != null) {
				// Runs before the session is touched, so a refused request stores no lastQuery. An
				// unknown container raised in here lands in the handler below.
				String refusal = pluginRefusal(archive, response);
				if (refusal != null) {
					ServletTools.writeError(response, HttpServletResponse.SC_FORBIDDEN, refusal);
					return;
				}
			}
			// getSession() creates a session if none exists.
			request.getSession().setAttribute("lastQuery", query);
			// A new API object per request; the searchers are reused through BennoSearcherManager.
			BennoStatsApi api = new BennoStatsApiImpl(benno, bennoRest.getBennoConfig().getBennoRestConfig().getIndexCacheTTL());
			// The three false flags leave out headers, body and attachments, and the fourth turns
			// statistics off, so the null stats value is never read. Example: with no limit or
			// page given, page 0 with 10 hits comes back, sorted by SortableDate with ascending
			// false.
			JsonUtils.write(api.search(archive, query, request.getParameter("scid"),
					ServletTools.intParameter(request, "limit", 10),
					request.getParameter("sortBy") == null ? "SortableDate" : request.getParameter("sortBy"),
					ServletTools.booleanParameter(request, "ascending", false),
					ServletTools.intParameter(request, "page", 0),
					request.getParameter("format"), false, false, false, false, null), response.getWriter());
		} catch (ContainerNotFoundException ex) {
			LOGGER.warn(ex.getMessage());
			ServletTools.writeError(response, HttpServletResponse.SC_OK, "container not found");
		} catch (BadRequestException | NumberFormatException ex) {
			ServletTools.writeError(response, HttpServletResponse.SC_BAD_REQUEST, ex.getMessage());
		} catch (org.apache.lucene.queryParser.ParseException ex) {
			// The message repeats the query rather than the parser's text.
			ServletTools.writeError(response, HttpServletResponse.SC_BAD_REQUEST, "Cannot parse query: " + query);
		} catch (Exception ex) {
			LOGGER.error("Search in " + archive + " failed", ex);
			ServletTools.writeError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "search failed");
		}
	}

	/**
	 * Null when the plugin may search, else why not.
	 */
	private String pluginRefusal(String archive, HttpServletResponse response) throws ContainerNotFoundException, IOException, java.text.ParseException {
		try {
			// A licence whose plugin value contains this plugin name and passes checkExpire allows
			// the search without the test period check. A LicenseException is logged and falls
			// through to that check.
			if (license.getPlugin() != null && license.getPlugin().contains(plugin) && license.checkExpire()) {
				return null;
			}
		} catch (LicenseException ex) {
			LOGGER.warn("Licence for plugin " + plugin + " refused: " + ex.getMessage());
		}
		// Its result is returned as is: null lets the search run, and any other value is sent back
		// with 403.
		return bennoLicense.bennoPluginTestPeriodCheck(new LuceneEmailIndex(ServletTools.getContainer(archive, benno), archive), response);
	}
}
