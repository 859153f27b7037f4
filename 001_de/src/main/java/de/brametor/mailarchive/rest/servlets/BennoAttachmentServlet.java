/*
 * Serves one attachment, or the whole body of a single-part mail, from an archived mail document,
 * for both GET and POST. The request is handled in one pass: parse the parameters, load the
 * container cached in the session under "myContainer", check that the container and the mail agree
 * on SCID use, load the document, confirm that the requested attachment exists, and then stream
 * the matching MIME part's bytes. Failures become JSON SearchError bodies: 404 for a missing file
 * or attachment, and 500 for anything else while the response is still uncommitted.
 */
package de.brametor.mailarchive.rest.servlets;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.box.MailDocumentId;
import de.brametor.mailarchive.archive.container.ContainerNotFoundException;
import de.brametor.mailarchive.archive.container.IContainer;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.rest.BennoRest;
import de.brametor.mailarchive.rest.api.MultipartItem;
import de.brametor.mailarchive.rest.api.SearchError;
import de.brametor.mailarchive.rest.utils.BennoHttpSessionUtils;
import de.brametor.mailarchive.rest.utils.JsonUtils;
import de.brametor.mailarchive.rest.utils.MimeUtils;
import de.brametor.mailarchive.rest.utils.ScidUtils;
import de.brametor.mailarchive.utils.UniversalAttachmentExtractor;
import de.syrivo.mailarchive.rest.tools.ContentType;
import de.syrivo.mailarchive.rest.tools.JsonBuilder;
import de.syrivo.mailarchive.rest.tools.MimePartResolver;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMultipart;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;

/**
 * Servlet for downloading mail attachments.
 * Handles both multipart and single-part mails, resolving the attachment by name or ID.
 */
public class BennoAttachmentServlet extends HttpServlet {

	private static final Logger LOGGER = LogManager.getLogger(BennoAttachmentServlet.class);
	private final BennoRest bennoRest;
	/**
	 * Passed to the session helper so it can load the container when the session has none cached.
	 */
	private final Benno benno;

	/**
	 * Create a new servlet instance
	 *
	 * @param bennoRest
	 *            The root RestServlet instance
	 * @param benno
	 *            The root Benno instance
	 */
	public BennoAttachmentServlet(BennoRest bennoRest, Benno benno) {
		this.bennoRest = bennoRest;
		this.benno = benno;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) {

		doProccess(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) {
		doProccess(request, response);
	}

	private void doProccess(HttpServletRequest request, HttpServletResponse response) {

		// Default for the error paths; the streaming branches overwrite it with the part's own
		// content type.
		response.setContentType("application/json; charset=UTF-8");
		HttpSession session = request.getSession();

		String searchArchive = request.getParameter("archive");
		String searchId = request.getParameter("id");
		String attachment = request.getParameter("attachment");
		// Empty rather than null, so the SCID checks and the MailDocumentId constructor never
		// receive null.
		String searchSCID = "";
		if (request.getParameter("scid") != null) {
			searchSCID = request.getParameter("scid");
		}
		// Stays null when the parameter is absent; a non-numeric value such as "abc" returns 400
		// before any archive access.
		Integer attachmentId = null;
		if (request.getParameterMap().containsKey("attachmentId")) {
			try {
				attachmentId = Integer.parseInt(request.getParameter("attachmentId"));
			} catch (NumberFormatException nfe) {
				try {
					ServletTools.writeError(response, HttpServletResponse.SC_BAD_REQUEST, "invalid attachmentId");
				} catch (Exception ex) {
					LOGGER.fatal("Uncaught Excpetion", ex);
				}
				return;
			}
		}

		try {
			IContainer myContainer = null;

			// When this archive's container is not yet cached in the session, the session's stored
			// last query is cleared before the container is loaded.
			if (!BennoHttpSessionUtils.existsContainerSession(session, searchArchive, "myContainer")) {
				session.setAttribute("lastQuery", null);
			}
			myContainer = BennoHttpSessionUtils.getContainer(session, searchArchive, benno, "myContainer");

			// SCID
			if (myContainer.isScidActive() && (!ScidUtils.isScidQueryValid(searchSCID) || searchSCID.equals(""))) {
				// FileNotFoundException is reused here so the catch below answers 404 "file not
				// found".
				throw new FileNotFoundException("SCID is active. Please add a correct SCID parameter to your query");
			}

			MailDocumentId documentId = new MailDocumentId(searchId, searchSCID);
			// The box is chosen from the document id's internal box identifier, then the document
			// is looked up in that box.
			MailDocument myDoc = myContainer.getBox(documentId.getInternalBoxIndentifier()).getDocument(documentId);

			if (myDoc == null)
				throw new FileNotFoundException("Mail with id '" + searchId + "' not found!");

			// This is the reverse of the check above: a mail that carries an SCID in a container
			// without SCID support also yields 404.
			if (!myContainer.isScidActive() && !myDoc.getMetaData().getScid().equals("")) {
				throw new FileNotFoundException("SCID is not active but the mail has a SCID parameter. Please active SCID in benno.xml");
			}

			// Stays null when the message content is a plain String; null later selects the
			// single-part branch.
			MimeMultipart multipart = null;
			List<MultipartItem> attachmentList = new ArrayList<>();
			ArrayList<MultipartItem> bodyList = new ArrayList<>();
			// Build the MIME multipart unless the content is a plain string
			if (!MimeUtils.getMimeMesage(myDoc).getContent().getClass().equals(String.class)) {
				multipart = JsonBuilder.buildMimeMultipart(myDoc, multipart, attachmentList);
			}

			// check is attachment (name or id) in list
			if (multipart != null)
				MimePartResolver.resolveMimeParts(multipart, attachmentList, bodyList, 0);
			// Matches by id first, then by name; with attachmentId null, equals(null) is false, so
			// only the name decides. Parts whose name lookup throws are logged and skipped.
			boolean found = false;
			for (MultipartItem tmp : attachmentList) {
				try {
					if (tmp.getAttachmentId().equals(attachmentId)) {
						found = true;
					} else if (tmp.getName().equals(attachment)) {
						found = true;
				} 
				}catch (JSONException ex) {
					LOGGER.debug("MIME part without filename");
				} catch (NullPointerException ex) {
					LOGGER.debug("MIME part is broken");
				}
			}
			// A single-part mail has no attachment list; the whole body is served below.
			if (!found && multipart != null){
				// Discards any buffered output so the 404 body is the only content.
				response.resetBuffer();
				response.setStatus(404);
				try {
					SearchError errResult = new SearchError();
					errResult.setError("attachment not found");
					JsonUtils.write(errResult, response.getWriter());
					response.flushBuffer();
				} catch (Exception ex) {
					LOGGER.fatal("Uncaught Excpetion", ex);
				}
				return;
			}

			LOGGER.debug(multipart);
			if (multipart != null) {
				ArrayList<BodyPart> bodyParts = new ArrayList<>();
				MimePartResolver.getBodyPartList(multipart, bodyParts);

				String fileName = "";
				// Counts only parts that have a filename; it is the index compared with
				// attachmentId. With attachmentId=2, named parts 0 and 1 are skipped and the third
				// named part is served.
				int attachmentCounter = 0;
				for (BodyPart bodyPart : bodyParts) {
					try {
						fileName = UniversalAttachmentExtractor.extractFilename(bodyPart);
						// Named parts are selected by index when an attachment ID is given
						if (((fileName != null && !fileName.equals("")) || (bodyPart.getFileName() != null && !bodyPart.getFileName().equals(""))) && attachmentId != null) {
							if (!attachmentId.equals(attachmentCounter)) {
								attachmentCounter++;
								continue;
							}
						} else if ((bodyPart.getFileName() == null || bodyPart.getFileName().equals("")) || (bodyPart.getFileName() != null && !bodyPart.getFileName().equalsIgnoreCase(attachment)) || bodyPart.getDisposition() == null) {
							// Without an id, a part is served only if its filename equals the
							// requested name ignoring case and it has a disposition.
							continue;
						}
					} catch (Exception ex) {
						// A part whose headers cannot be read is skipped rather than failing the
						// whole request.
						continue;
					}
					LOGGER.debug("{} Requested attachment '{}' for mail id '{}' - multipart: yes",
							request.getSession().getId(), attachment, searchId);
					response.resetBuffer();
					response.setContentType(bodyPart.getContentType());
					// Tells browsers to keep the declared content type instead of guessing one
					// from the bytes.
					response.setHeader("X-Content-Type-Options", "nosniff");
					// The header uses the part's own filename, else the requested name.
					response.addHeader("Content-Disposition", attachmentDisposition(fileName != null && !fileName.isEmpty() ? fileName : attachment));
					try (InputStream is = bodyPart.getInputStream()) {
						// Copies the part in 4096-byte chunks straight to the servlet output.
						byte[] buf = new byte[4096];
						int bytesRead;
						while ((bytesRead = is.read(buf)) != -1) {
							response.getOutputStream().write(buf, 0, bytesRead);
						}
					}
					attachmentCounter++;
				}
			} else {
				LOGGER.debug("{} Requested attachment '{}' for mail id '{}' - multipart: no",
						request.getSession().getId(), attachment, searchId);
				response.resetBuffer();
				String ct = ContentType.bareType(MimeUtils.getMimeMesage(myDoc).getContentType());
				response.setContentType(ct);
				response.setHeader("X-Content-Type-Options", "nosniff");
				// Uses the requested name if given, otherwise the filename extracted from the
				// message itself.
				response.addHeader("Content-Disposition", attachmentDisposition(attachment != null ? attachment : UniversalAttachmentExtractor.extractFilename(MimeUtils.getMimeMesage(myDoc))));
				try (InputStream is = MimeUtils.getMimeMesage(myDoc).getInputStream()) {
					byte[] buf = new byte[4096];
					int bytesRead;
					while ((bytesRead = is.read(buf)) != -1) {
						response.getOutputStream().write(buf, 0, bytesRead);
					}
				}
			}
		} catch (ContainerNotFoundException ex) {
			try {
				SearchError errResult = new SearchError();
				errResult.setError("container not found");
				JsonUtils.write(errResult, response.getWriter());
			} catch (Exception iex) {
				LOGGER.fatal("Uncaught Excpetion", iex);
			}
			LOGGER.warn(ex.getMessage());
		} catch (FileNotFoundException fnfe) {
			LOGGER.debug("File for ID '" + searchId + "' not found! Continer:" + searchArchive, fnfe);
			// Status is set to 404 and the buffer cleared before the JSON error body is written.
			response.resetBuffer();
			response.setStatus(404);

			try {
				SearchError errResult = new SearchError();
				errResult.setError("file not found");
				JsonUtils.write(errResult, response.getWriter());
			} catch (Exception ex) {
				LOGGER.fatal("Uncaught Excpetion", ex);
			}
		} catch (Exception ex) {
			LOGGER.fatal("Uncaught Excpetion", ex);
			// Once streaming has committed the response, status and body can no longer change, so
			// the error is only logged.
			if (!response.isCommitted()) {
				response.resetBuffer();
				response.setStatus(500);
				try {
					SearchError errResult = new SearchError();
					errResult.setError("internal error");
					JsonUtils.write(errResult, response.getWriter());
				} catch (Exception iex) {
					LOGGER.fatal("Uncaught Excpetion", iex);
				}
			}
		}
	}

	/**
	 * Builds a Content-Disposition header value with a quoted filename.
	 */
	private static String attachmentDisposition(String fileName) {
		// String.valueOf turns null into "null". Control characters become "_", and backslashes
		// and quotes are escaped so the name cannot end the quoted parameter; for example, a"b
		// becomes a\"b.
		String name = String.valueOf(fileName)
				.replaceAll("\\p{Cntrl}", "_")
				.replace("\\", "\\\\")
				.replace("\"", "\\\"");
		return "attachment; filename=\"" + name + "\"";
	}
}
