/*
 * Reports the licence state as JSON. doGet and doPost both run doProccess. When an archive
 * parameter is given, it first runs the REST licence's test period check over that container's
 * index. It then gathers validity, licence details, the REST licence status and the server's
 * identity into one ordered map. Only an unknown container stops the answer; any other failure of
 * the check is logged, and the state is still written.
 */
package de.brametor.mailarchive.rest.servlets;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.container.ContainerNotFoundException;
import de.brametor.mailarchive.rest.BennoRest;
import de.brametor.mailarchive.rest.utils.JsonUtils;
import de.brametor.mailarchive.search.lucene.LuceneEmailIndex;
import de.brametor.mailarchive.utils.ILicense;
import de.brametor.mailarchive.utils.LicenseException;
import de.syrivo.mailarchive.rest.tools.IBennoLicense;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Answers the licence state as JSON: whether the licence is valid for this host and instance and
 * not expired (and if not, why), its type, plugin and mail domain, and the REST licence's status.
 * With archive=C the test period is checked over container C's index first.
 */
public class BennoLicenseServlet extends HttpServlet {

	private static final Logger LOGGER = LogManager.getLogger(BennoLicenseServlet.class);
	private final BennoRest bennoRest;
	private final Benno benno;
	private final ILicense license;
	private final IBennoLicense bennoLicense;

	public BennoLicenseServlet(BennoRest bennoRest, Benno benno, ILicense license, IBennoLicense bennoLicense) {
		this.bennoRest = bennoRest;
		this.benno = benno;
		this.license = license;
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
		if (archive != null) {
			try {
				// Builds the index with the two-argument constructor, without a cached searcher.
				bennoLicense.bennoTestPeriodCheck(new LuceneEmailIndex(ServletTools.getContainer(archive, benno), archive));
			} catch (ContainerNotFoundException ex) {
				LOGGER.warn(ex.getMessage());
				// Status 200 with an error body; the return skips writing the state.
				ServletTools.writeError(response, HttpServletResponse.SC_OK, "container not found");
				return;
			} catch (Exception ex) {
				LOGGER.warn("Test period check over " + archive + " failed: " + ex.getMessage());
			}
		}
		Map<String, Object> state = new LinkedHashMap<>();
		try {
			// && short-circuits, so checkExpire runs only when checkValid returns true. A
			// LicenseException from either gives valid false with its message as reason; a plain
			// false leaves no reason key.
			state.put("valid", license.checkValid(bennoRest.getMyInstanceId(), bennoRest.getHostInfo(), bennoRest.getMyAddress()) && license.checkExpire());
		} catch (LicenseException ex) {
			state.put("valid", false);
			state.put("reason", ex.getMessage());
		}
		// These details are written whether or not the licence is valid.
		state.put("type", license.getType());
		state.put("plugin", license.getPlugin());
		state.put("expires", license.getExpires());
		state.put("maildomain", bennoRest.getMaildomain());
		state.put("status", bennoLicense.getLicenseStatus());
		state.put("licenseExpires", bennoLicense.getLicenseExpires());
		state.put("pluginLicenseExpires", bennoLicense.getPluginLicenseExpires());
		state.put("instanceId", bennoRest.getMyInstanceId());
		state.put("hostInfo", bennoRest.getHostInfo());
		state.put("containers", bennoRest.getNumberArchives());
		state.put("restVersion", bennoRest.getRestVersion());
		state.put("coreVersion", bennoRest.getCoreVersion());
		JsonUtils.write(state, response.getWriter());
	}
}
