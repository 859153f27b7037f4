/*
 * Returns one archived mail to an HTTP client in the form chosen by the format parameter: raw
 * message bytes, a headers-only JSON document, or by default the full mail data as JSON. The
 * request names the archive container, the mail id and an optional SCID. The container is found
 * across the configured archives, the SCID rules are checked, and the mail is loaded from its box
 * and handed to BennoMailResponse to build the chosen form. Errors are answered with small JSON
 * bodies or a bare status code.
 */
package de.brametor.mailarchive.rest.servlets;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.ConfiguredArchiveGenerator;
import de.brametor.mailarchive.archive.IArchive;
import de.brametor.mailarchive.archive.box.IBox;
import de.brametor.mailarchive.archive.box.MailDocumentId;
import de.brametor.mailarchive.archive.container.ContainerNotFoundException;
import de.brametor.mailarchive.archive.container.IContainer;
import de.brametor.mailarchive.archive.container.IContainerGenerator;
import de.brametor.mailarchive.config.BennoConfig;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.rest.BennoRest;
import de.brametor.mailarchive.rest.api.MailResult;
import de.brametor.mailarchive.rest.utils.BennoMailResponse;
import de.brametor.mailarchive.rest.utils.JsonUtils;
import de.brametor.mailarchive.rest.utils.ScidUtils;

import java.io.FileNotFoundException;

import javax.mail.internet.ParseException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class BennoMailServlet extends HttpServlet {

	private final static Logger LOGGER = Logger.getLogger(BennoMailServlet.class);
	private final BennoRest bennoRest;
	private final Benno benno;

	public BennoMailServlet(BennoRest bennoRest, Benno benno) {
		this.bennoRest = bennoRest;
		this.benno = benno;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
		doProccess(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
		doProccess(req, resp);
	}

	/**
	 * Read once when the servlet is constructed, so a later change of the log level does not
	 * affect the debug check below.
	 */
	boolean debugEnabled = LOGGER.isDebugEnabled();

	private void doProccess(HttpServletRequest request, HttpServletResponse response) {
		// These are the defaults for the success path; the full JSON branch replaces the type, and
		// the error paths override the status.
		response.setContentType("text/plain;charset=UTF-8");
		response.setStatus(HttpServletResponse.SC_OK);

		BennoConfig config = bennoRest.getBennoConfig();

		String searchArchive = request.getParameter("archive");
		String searchId = request.getParameter("id");
		String searchSCID = "";

		if (request.getParameter("scid") != null) {
			searchSCID = request.getParameter("scid");
		}
		// responseFormat defaults to maildata. Any value other than raw or headers also gives the
		// full JSON response, and the value itself is only echoed in the success log.
		String responseFormat = "maildata";
		boolean raw = false;
		boolean skipUtf8Recode = false;

		boolean onlyMailHeaders = false;

		ConfiguredArchiveGenerator generator = new ConfiguredArchiveGenerator(benno, config.getArchiveGenerator(), true);

		if (request.getParameter("format") != null) {
			responseFormat = request.getParameter("format");
			if (responseFormat.equals("raw")) {
				raw = true;
				// skipUTF8Recode counts only with format=raw, and only when it is exactly "true".
				if (request.getParameter("skipUTF8Recode") != null) {
					if (request.getParameter("skipUTF8Recode").equals("true")) {
						skipUtf8Recode = true;
					}
				}
			} else if (responseFormat.equals("headers")) {
				onlyMailHeaders = true;
			}
		}
		try {
			IContainer myContainer = null;
			// The first archive whose generator returns without throwing decides the container; a
			// null returned there ends the loop and becomes ContainerNotFoundException.
			for (IArchive aktArchive : generator.getArchives()) {
				IContainerGenerator containerGen = aktArchive.getContainerGenerator();

				try {
					myContainer = containerGen.getContainer(searchArchive);
				} catch (Exception e) {
					continue;
				}
				break;
			}

			if (myContainer == null) {
				throw new ContainerNotFoundException(searchArchive);
			}

			// An active SCID needs a non-empty, valid scid parameter; otherwise the request is
			// answered as 404 file not found.
			if (myContainer.isScidActive() && (!ScidUtils.isScidQueryValid(searchSCID) || searchSCID.equals(""))) {
				throw new FileNotFoundException("SCID is active. Please add a correct SCID parameter to your query");
			}

			if (debugEnabled) {
				LOGGER.debug("Load email from repository " + searchId);
			}

			MailDocumentId documentId = new MailDocumentId(searchId, searchSCID);
			IBox box = myContainer.getBox(documentId.getInternalBoxIndentifier());
			MailDocument myDoc = box.getDocument(documentId);

			if (myDoc == null) {
				throw new FileNotFoundException("Mail with id '" + searchId + "' not found!");
			}
			// A mail that carries a SCID is not served from a container that has SCID off.
			if (!myContainer.isScidActive() && !myDoc.getMetaData().getScid().equals("")) {
				throw new FileNotFoundException("SCID is not active but the mail has a SCID parameter. Please active SCID in benno.xml");
			}

			if (raw) {
				BennoMailResponse.buildRawResponse(response, skipUtf8Recode, myDoc, false);
			} else if (onlyMailHeaders) {
				BennoMailResponse.buildHeadersOnlyJsonResponse(response, myDoc);
			} else {
				MailResult result = BennoMailResponse.buildFullJsonResponse(response, myDoc);

				// Set before getWriter is called, because the writer's charset is fixed when it is
				// obtained.
				response.setContentType("application/json; charset=UTF-8");

				JsonUtils.write(result, response.getWriter());
			}

			LOGGER.debug("Client: '" + request.getRemoteAddr() + "' requested Mail '" + searchId + "' Archive: '" + searchArchive + "' Response: " + responseFormat
					+ " and it was successfull!");
		} catch (FileNotFoundException fnfe) {
			LOGGER.debug("File for ID '" + searchId + "' not found! Continer:" + searchArchive, fnfe);

			response.resetBuffer();
			response.setStatus(404);
			try {
				JSONObject errResult = new JSONObject();
				errResult.put("error", "file not found");
				errResult.write(response.getWriter());
			} catch (Exception ex) {
				LOGGER.fatal("Uncaught Excpetion", ex);
			}
		} catch (ContainerNotFoundException ex) {
			try {
				JSONObject errResult = new JSONObject();
				errResult.put("error", "container not found");
				errResult.write(response.getWriter());
			} catch (Exception iex) {
				LOGGER.fatal("Uncaught Excpetion", iex);
			}
			LOGGER.warn(ex.getMessage());
		} catch (ParseException ex) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			try {
				JSONObject errResult = new JSONObject();
				errResult.put("error", "Could not parse mailfile");
				errResult.write(response.getWriter());
			} catch (Exception iex) {
				LOGGER.fatal("Uncaught Excpetion", iex);
			}
			LOGGER.warn("Could not parse mail with ID: " + searchId);
			LOGGER.warn(ex.getMessage());
		} catch (Exception ex) {
			LOGGER.fatal("Uncaught Excpetion", ex);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

}
