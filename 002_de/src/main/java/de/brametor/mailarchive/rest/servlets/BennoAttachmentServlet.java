/*
 * Streams one attachment of an archived mail to an HTTP client. A request names the archive
 * container, the mail id, an optional SCID and either an attachment name or a numeric
 * attachmentId. The servlet finds the container across the configured archives, loads the mail and
 * checks the SCID rules. It then flattens the MIME tree and writes the selected part's bytes, with
 * line breaks and control characters stripped from the Content-Type. Mails whose content is a
 * plain String skip part selection and are streamed whole, and failures are answered with JSON
 * error bodies.
 */
package de.brametor.mailarchive.rest.servlets;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.ConfiguredArchiveGenerator;
import de.brametor.mailarchive.archive.IArchive;
import de.brametor.mailarchive.archive.box.MailDocumentId;
import de.brametor.mailarchive.archive.container.ContainerNotFoundException;
import de.brametor.mailarchive.archive.container.IContainer;
import de.brametor.mailarchive.archive.container.IContainerGenerator;
import de.brametor.mailarchive.config.BennoConfig;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.rest.BennoRest;
import de.brametor.mailarchive.rest.api.MultipartItem;
import de.brametor.mailarchive.rest.api.SearchError;
import de.brametor.mailarchive.rest.utils.JsonUtils;
import de.brametor.mailarchive.rest.utils.MimeUtils;
import de.brametor.mailarchive.rest.utils.ScidUtils;
import de.syrivo.mailarchive.rest.tools.ContentType;
import de.syrivo.mailarchive.rest.tools.JsonBuilder;
import de.syrivo.mailarchive.rest.tools.MimePartResolver;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMultipart;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONException;

public class BennoAttachmentServlet extends HttpServlet {

	private final static Logger LOGGER = Logger.getLogger(BennoAttachmentServlet.class);
	private final BennoRest bennoRest;
	private final Benno benno;

	public BennoAttachmentServlet(BennoRest bennoRest, Benno benno) {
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

	private void doProccess(HttpServletRequest request, HttpServletResponse response) {
		// JSON is the default type so that error bodies written below are labelled correctly; a
		// successful download replaces it with the part's own type.
		response.setContentType("application/json; charset=UTF-8");

		BennoConfig config = bennoRest.getBennoConfig();

		String searchArchive = request.getParameter("archive");
		String searchId = request.getParameter("id");
		String attachment = request.getParameter("attachment");
		// An absent scid becomes the empty string, which the SCID checks below treat as no SCID.
		String searchSCID = "";

		if (request.getParameter("scid") != null) {
			searchSCID = request.getParameter("scid");
		}

		Integer attachmentId = null;
		// attachmentId is optional. When present it must parse as an int, or the request ends with
		// 400 before any archive is touched; when absent it stays null and selection goes by the
		// attachment name.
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
			// The first archive whose container generator returns without throwing decides the
			// container. The loop breaks after that call even if it returned null, which then
			// leads to ContainerNotFoundException.
			for (IArchive aktArchive : new ConfiguredArchiveGenerator(benno, config.getArchiveGenerator(), true).getArchives()) {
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

			// With SCID active, the request must carry a non-empty SCID that passes the validity
			// check; otherwise it is answered as file not found.
			if (myContainer.isScidActive() && (!ScidUtils.isScidQueryValid(searchSCID) || searchSCID.equals(""))) {
				throw new FileNotFoundException("SCID is active. Please add a correct SCID parameter to your query");
			}

			MailDocumentId documentId = new MailDocumentId(searchId, searchSCID);
			MailDocument myDoc = myContainer.getBox(documentId.getInternalBoxIndentifier()).getDocument(documentId);
			if (myDoc == null) {
				throw new FileNotFoundException("Mail with id '" + searchId + "' not found!");
			}
			// A mail stored with a SCID is not served from a container that has SCID off, and the
			// request is again answered as file not found.
			if (!myContainer.isScidActive() && !myDoc.getMetaData().getScid().equals("")) {
				throw new FileNotFoundException("SCID is not active but the mail has a SCID parameter. Please active SCID in benno.xml");
			}

			MimeMultipart multipart = null;

			List<MultipartItem> attachmentList = new ArrayList<>();
			ArrayList<MultipartItem> bodyList = new ArrayList<>();

			// Only messages whose content is not a String are handled as multipart;
			// buildMimeMultipart and resolveMimeParts both feed attachmentList.
			if (!MimeUtils.getMimeMesage(myDoc).getContent().getClass().equals(String.class)) {
				multipart = JsonBuilder.buildMimeMultipart(myDoc, multipart, attachmentList);
			}

			if (multipart != null) {
				MimePartResolver.resolveMimeParts(multipart, attachmentList, bodyList, 0);
			}

			// A part matches when its attachmentId equals the requested one or its name equals the
			// attachment parameter exactly; parts whose lookup throws JSONException or
			// NullPointerException are logged and ignored.
			boolean found = false;
			for (MultipartItem tmp : attachmentList) {
				try {
					if (tmp.getAttachmentId().equals(attachmentId)) {
						found = true;
					} else if(tmp.getName().equals(attachment)) {
						found = true;
					}
				} catch (JSONException ex) {
					LOGGER.debug("MIME part without filename");
				} catch (NullPointerException ex) {
					LOGGER.debug("MIME part is broken");
				}
			}
			// The 404 applies only to multipart mails; a single-part mail skips this check and is
			// streamed whole below.
			if (!found && multipart != null) {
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
				// Flattens the multipart into bodyParts; attachmentCounter is the position that is
				// compared with attachmentId.
				MimePartResolver.getBodyPartList(multipart, bodyParts);
				int attachmentCounter = 0;
				String fileName = "";
				for (BodyPart bodyPart : bodyParts) {
					try {
						fileName = "";

						// A part without a filename gets a generated one from
						// setNameToUnknownFile, keyed by its first Content-Id header, or by
						// "empty" when that lookup throws.
						if (bodyPart.getFileName() == null) {
							try {
								fileName = MimePartResolver.setNameToUnknownFile(bodyPart, attachmentCounter, bodyPart.getHeader("Content-Id")[0]);
							} catch (Exception e) {
								fileName = MimePartResolver.setNameToUnknownFile(bodyPart, attachmentCounter, "empty");
							}
						}

						// Parts with a generated name, and named parts when attachmentId was
						// given, are selected by position: each one that is not at the requested
						// index raises the counter and is skipped. Example: with attachmentId=1, a
						// named part followed by an unnamed one skips the first at counter 0,
						// raises the counter to 1 and streams the second.
						if ((fileName != null && !fileName.equals("") || (bodyPart.getFileName() != null && !bodyPart.getFileName().equals("") && attachmentId != null))) {
							if (!attachmentId.equals(attachmentCounter)) {
								attachmentCounter++;
								continue;
							}
						} else if (bodyPart.getFileName() != null && !bodyPart.getFileName().equals("") && bodyPart.getFileName() != null && bodyPart.getFileName().equalsIgnoreCase(attachment)) {
							if (bodyPart.getDisposition() == null) {
								continue;
							}
						} else {
							continue;
						}

					} catch (Exception ex) {
						continue;
					}

					// The download name in Content-Disposition is the requested attachment
					// parameter, not the part's own filename.
					response.resetBuffer();
					response.setContentType(headerValue(bodyPart.getContentType()));
					response.addHeader("Content-Disposition", attachmentDisposition(attachment));
					// Copies the part in 4096-byte chunks until read returns -1;
					// try-with-resources closes the part stream.
					try (InputStream is = bodyPart.getInputStream()) {
						byte[] buf = new byte[4096];
						int bytesRead;

						while ((bytesRead = is.read(buf)) != -1) {
							response.getOutputStream().write(buf, 0, bytesRead);
						}
					}

					attachmentCounter++;
					LOGGER.debug(request.getSession().getId() + " Requested attachment '" + attachment + "' for mail id '" + searchId + "' - multipart: yes");
				}
			} else {
				response.resetBuffer();
				// For a non-multipart mail the whole message body is sent, typed with
				// ContentType.bareType of the message's content type.
				String ct = ContentType.bareType(MimeUtils.getMimeMesage(myDoc).getContentType());
				response.setContentType(headerValue(ct));

				response.addHeader("Content-Disposition", attachmentDisposition(attachment));

				try (InputStream is = MimeUtils.getMimeMesage(myDoc).getInputStream()) {
					byte[] buf = new byte[4096];
					int bytesRead;

					while ((bytesRead = is.read(buf)) != -1) {
						response.getOutputStream().write(buf, 0, bytesRead);
					}
				}

				LOGGER.debug(request.getSession().getId() + " Requested attachment '" + attachment + "' for mail id '" + searchId + "' - multipart: no");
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
		}
	}

	/**
	 * Turns a value into one header line: each run of CR or LF and its surrounding whitespace
	 * becomes one space, then the remaining control characters are removed. Example:
	 * "text/plain;\r\n charset=UTF-8" becomes "text/plain; charset=UTF-8". Null passes through.
	 */
	private static String headerValue(String value) {
		if (value == null) {
			return null;
		}
		return value.replaceAll("\\s*[\\r\\n]+\\s*", " ").replaceAll("\\p{Cntrl}", "");
	}

	/**
	 * Builds an attachment Content-Disposition that carries two names. One is a quoted filename in
	 * which control characters, double quotes and backslashes become underscores. The other is a
	 * UTF-8 percent-encoded filename* in which spaces appear as %20 instead of URLEncoder's plus.
	 * Example: a "b".pdf gives filename="a _b_.pdf" and filename*=UTF-8''a%20%22b%22.pdf. A null
	 * name becomes the text "null".
	 */
	private static String attachmentDisposition(String fileName) {
		String name = String.valueOf(fileName);
		String quoted = name.replaceAll("[\\p{Cntrl}\"\\\\]", "_");
		try {
			return "attachment; filename=\"" + quoted + "\"; filename*=UTF-8''" + URLEncoder.encode(name, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			return "attachment; filename=\"" + quoted + "\"";
		}
	}

}
