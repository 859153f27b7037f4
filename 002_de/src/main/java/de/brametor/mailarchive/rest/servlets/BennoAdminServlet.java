/*
 * Reports which archives and containers the server reads, as JSON. doGet and doPost both run
 * doProccess: with an archive parameter it finds that container in any archive via
 * ServletTools.getContainer and writes just that one; otherwise it walks every archive and its
 * containers and wraps them with the server's identifier, host info, versions and container count.
 * Both paths build container entries with the same helper, so a container looks alike alone and in
 * the list.
 */
package de.brametor.mailarchive.rest.servlets;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.IArchive;
import de.brametor.mailarchive.archive.container.ContainerNotFoundException;
import de.brametor.mailarchive.archive.container.IContainer;
import de.brametor.mailarchive.rest.BennoRest;
import de.brametor.mailarchive.rest.utils.JsonUtils;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Answers the archives and containers the REST server reads, with their state, as JSON; with
 * archive=C only container C.
 */
public class BennoAdminServlet extends HttpServlet {

	private static final Logger LOGGER = LogManager.getLogger(BennoAdminServlet.class);
	private final BennoRest bennoRest;
	private final Benno benno;

	public BennoAdminServlet(BennoRest bennoRest, Benno benno) {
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
		String archive = request.getParameter("archive");
		if (archive != null) {
			try {
				// The single container is written as its own map, not wrapped in the listing.
				JsonUtils.write(container(ServletTools.getContainer(archive, benno)), response.getWriter());
			} catch (ContainerNotFoundException ex) {
				LOGGER.warn(ex.getMessage());
				// An unknown container still gets status 200; clients must look for the "error"
				// key rather than the status.
				ServletTools.writeError(response, HttpServletResponse.SC_OK, "container not found");
			}
			// Keeps the full listing from being written after the single container.
			return;
		}
		List<Map<String, Object>> archives = new ArrayList<>();
		// LinkedHashMap keeps the keys in insertion order in the JSON.
		for (IArchive each : benno.getArchives()) {
			List<Map<String, Object>> containers = new ArrayList<>();
			for (IContainer container : each.getContainerGenerator().getContainers()) {
				containers.add(container(container));
			}
			Map<String, Object> entry = new LinkedHashMap<>();
			entry.put("identifier", each.getIdentifier());
			entry.put("state", each.getState());
			entry.put("containers", containers);
			archives.add(entry);
		}
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("identifier", bennoRest.getIdentifier());
		answer.put("hostInfo", bennoRest.getHostInfo());
		answer.put("restVersion", bennoRest.getRestVersion());
		answer.put("coreVersion", bennoRest.getCoreVersion());
		answer.put("numberOfContainer", benno.getNumberOfContainer());
		answer.put("archives", archives);
		JsonUtils.write(answer, response.getWriter());
	}

	/**
	 * Used by both paths, so one container's answer has the same keys as each list entry.
	 */
	private static Map<String, Object> container(IContainer container) {
		Map<String, Object> entry = new LinkedHashMap<>();
		entry.put("identifier", container.getIdentifier());
		entry.put("state", container.getState());
		entry.put("readOnly", container.isReadOnly());
		entry.put("scid", container.isScidActive());
		entry.put("index", container.getIndexPathString());
		return entry;
	}
}
