/*
 * Serves statistics searches as JSON. doProccess maps the request parameters onto
 * BennoStatsApi.search: statistics on and bucketed by month unless asked otherwise, mail parts
 * off, paging and sorting as in the search servlet. It then adds the REST licence status to the
 * answer and writes it. Unlike the search servlet, it has no plugin gate and writes nothing to the
 * session. An unknown container gives 200 with an error body, bad parameters or a bad query give
 * 400, and anything else gives 500.
 */
package de.brametor.mailarchive.rest.servlets;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.container.ContainerNotFoundException;
import de.brametor.mailarchive.rest.BennoRest;
import de.brametor.mailarchive.rest.api.BennoStatsApi;
import de.brametor.mailarchive.rest.api.BennoStatsApiImpl;
import de.brametor.mailarchive.rest.api.StatsAnswer;
import de.brametor.mailarchive.rest.utils.JsonUtils;
import de.brametor.mailarchive.search.BadRequestException;
import de.syrivo.mailarchive.rest.tools.IBennoLicense;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Answers a search with the number of hits per period or field value (BennoStatsApi) as JSON,
 * together with the licence status. Parameters: those of /search, and includeHeaders,
 * includeBody, includeAttachments (false), includeStats (true), stats (month).
 */
public class BennoStatsServlet extends HttpServlet {

	private static final Logger LOGGER = LogManager.getLogger(BennoStatsServlet.class);
	private final BennoRest bennoRest;
	private final Benno benno;
	private final IBennoLicense bennoLicense;

	public BennoStatsServlet(BennoRest bennoRest, Benno benno, IBennoLicense bennoLicense) {
		this.bennoRest = bennoRest;
		this.benno = benno;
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
			// indexCacheTTL is read from the configuration on every request.
			BennoStatsApi api = new BennoStatsApiImpl(benno, bennoRest.getBennoConfig().getBennoRestConfig().getIndexCacheTTL());
			// Example: only archive and query given gives page 0 with 10 hits plus counts per
			// month; stats=day counts per day, and stats=SenderDomain counts per value of that
			// stored field.
			StatsAnswer answer = api.search(archive, query, request.getParameter("scid"),
					ServletTools.intParameter(request, "limit", 10),
					request.getParameter("sortBy") == null ? "SortableDate" : request.getParameter("sortBy"),
					ServletTools.booleanParameter(request, "ascending", false),
					ServletTools.intParameter(request, "page", 0),
					request.getParameter("format"),
					ServletTools.booleanParameter(request, "includeHeaders", false),
					ServletTools.booleanParameter(request, "includeBody", false),
					ServletTools.booleanParameter(request, "includeAttachments", false),
					ServletTools.booleanParameter(request, "includeStats", true),
					request.getParameter("stats") == null ? "month" : request.getParameter("stats"));
			// Set only after a successful search, so error answers never carry the licence status.
			answer.setLicense(bennoLicense.getLicenseStatus());
			JsonUtils.write(answer, response.getWriter());
		} catch (ContainerNotFoundException ex) {
			LOGGER.warn(ex.getMessage());
			ServletTools.writeError(response, HttpServletResponse.SC_OK, "container not found");
		} catch (BadRequestException | NumberFormatException ex) {
			// Example: page=x gives 400 with the NumberFormatException message.
			ServletTools.writeError(response, HttpServletResponse.SC_BAD_REQUEST, ex.getMessage());
		} catch (org.apache.lucene.queryParser.ParseException ex) {
			ServletTools.writeError(response, HttpServletResponse.SC_BAD_REQUEST, "Cannot parse query: " + query);
		} catch (Exception ex) {
			LOGGER.error("Statistics over " + archive + " failed", ex);
			ServletTools.writeError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "statistics failed");
		}
	}
}
