package de.brametor.mailarchive.rest.utils;

import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;

import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.parser.ParserException;
import de.brametor.mailarchive.rest.api.MailResult;
import de.syrivo.mailarchive.rest.tools.JsonBuilder;

import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.mail.MessagingException;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;

/**
 * Part of Benno REST API
 * 
 * Build response for Benno REST API
 *
 */
public class BennoMailResponse {
	
	private static final Logger LOGGER = LogManager.getLogger(BennoMailResponse.class);
	private static final String CRLF = "\r\n";
	
	/**
	 * Build raw text response
	 * @param response
	 * @param skipUtf8Recode
	 * @param myDoc
	 * @param reimport
	 * @throws MessagingException
	 * @throws IOException
	 */
	public static void buildRawResponse(HttpServletResponse response, boolean skipUtf8Recode, MailDocument myDoc, boolean reimport) throws MessagingException, IOException {
		InputStream mailStream = myDoc.getMailStream();
		try {
		boolean hashLineReached = false;
	
		// Bytes are copied unchanged here. Otherwise the text is decoded with the detected
		// charset, falling back to the platform default when detection returns null or the name is
		// unsupported.
		if(skipUtf8Recode) {
			IOUtils.copy(mailStream, response.getOutputStream());
		} else {
			InputStreamReader isr;
			CharsetMatch cm = detectCharset(myDoc);
			if (cm != null) {
				try {
					isr = new InputStreamReader(mailStream, cm.getName());
				} catch (UnsupportedEncodingException ex) {
					isr = new InputStreamReader(mailStream);
				}
			} else {
				isr = new InputStreamReader(mailStream);
			}
			BufferedReader br = new BufferedReader(isr);
			
			String line;
			while ((line = br.readLine()) != null) {
				// In reimport mode, every line up to and including the first one containing "=====
				// Hash" is consumed. Only Sender, Recipient and X-BENNO-GW lines from that part
				// are written, as header lines.
				if(reimport && !hashLineReached) {
					// Add temporary a X-REAL-MAILFROM and X-REAL-RCPTTO to raw mail header
					
					hashLineReached = hasLineReached(line);
					
					if(!hashLineReached) {
						buildReimportHeader(line, response);
					}
					continue;
				}
				
				// println ends lines with the writer's line separator, while the reimport header
				// lines end with an explicit CRLF.
				response.getWriter().println(line);
			}
		}
		} finally {
			mailStream.close();
		}
	}
	
	private static boolean hasLineReached(String line) {
		return  line.contains("===== Hash");
	}
	
	private static void buildReimportHeader(String line, HttpServletResponse response) throws IOException {
		if(line.contains("Sender:")) {
			// For example, "Sender: a@b" is written as "X-REAL-MAILFROM: a@b".
			replaceReimportKey(line, "Sender:", "X-REAL-MAILFROM:", response);
		} else if(line.contains("Recipient:")) {
			replaceReimportKey(line, "Recipient:", "X-REAL-RCPTTO:", response);
		} else if(line.contains("X-BENNO-GW")) {
			response.getWriter().print(line+CRLF);
		}
	}
	
	private static void replaceReimportKey(String line, String target, String replacement, HttpServletResponse response) throws IOException {
		line = line.replace(target, replacement);
		response.getWriter().print(line+CRLF);
	}
	
	/**
	 * Build json response only with headers
	 * @param response
	 * @param myDoc
	 * @throws JSONException
	 * @throws IOException
	 */
	public static void buildHeadersOnlyJsonResponse(HttpServletResponse response, MailDocument myDoc) throws JSONException, IOException {
		Map<String,Object> result;

		result = JsonBuilder.createHeadersOnlyJsonDocument(myDoc);

		// The charset must be set before getWriter is called, or the writer does not use UTF-8.
		response.setContentType("application/json; charset=UTF-8");
		JsonUtils.write(result, response.getWriter());
	}
	
	/**
	 * Build json response with all required data
	 * @param response
	 * @param myDoc
	 * @throws JSONException
	 * @throws IOException
	 * @throws MessagingException
	 * @throws ParserException
	 */
	public static MailResult buildFullJsonResponse(HttpServletResponse response, MailDocument myDoc) throws JSONException, IOException, MessagingException, ParserException {
		return JsonBuilder.createFullJsonDocument(myDoc);
	}
	
	/**
	 * Detects charset of given MailDocument
	 * @param myDoc
	 * @return
	 * @throws MessagingException
	 * @throws IOException
	 */
	public static CharsetMatch detectCharset(MailDocument myDoc) throws MessagingException, IOException {
		// Returns null instead of throwing when detection fails late, so callers must handle null.
		CharsetDetector cd = new CharsetDetector();
        MimeUtils.getMimeMesage(myDoc).getEncoding();
        try (InputStream detectStream = myDoc.getMailStream()) {
        	cd.setText(detectStream);
        }
        CharsetMatch cm;
        try {
        	cm = cd.detect();
        } catch (Exception ex) {
        	// Catch this exception for some late charset detection errors.
        	LOGGER.warn("Cannot detect charset: ", ex);
        	cm = null;
        }
        return cm;
	}
	
}
