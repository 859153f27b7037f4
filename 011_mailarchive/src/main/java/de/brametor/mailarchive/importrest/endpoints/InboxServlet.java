/*
 * Accepts a mail upload by HTTP PUT and answers with a one-line plain-text status. doPut rejects a
 * body declared as empty, then processMail builds a MailHandling from two request attributes (the
 * parsed authorization result under "response" and the raw Authorization header under
 * "authorization") and hands it the body stream. AuthorizationRequestFilter in this document sets
 * both attributes before passing the request on. The reply is "OK <checksum>" for status 200, and
 * otherwise "ERROR <checksum>" or "ERROR no checksum" with the returned status.
 */
package de.brametor.mailarchive.importrest.endpoints;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.brametor.mailarchive.importrest.config.authorization.AuthorizationResponse;
import de.brametor.mailarchive.importrest.config.authorization.UploadResponse;
import de.brametor.mailarchive.importrest.services.MailHandling;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InboxServlet extends HttpServlet
{

    private static final Logger LOGGER = LogManager.getLogger(InboxServlet.class);

    @Override
    protected void doPut(final HttpServletRequest request, final HttpServletResponse response)
            throws IOException
    {
        UploadResponse uploadResponse;
        try
        {
            // getContentLengthLong returns -1 when the length is unknown, so only an explicit zero
            // length is refused here; a chunked body with no declared length goes on to
            // processing.
            if (request.getContentLengthLong() == 0)
            {
                throw new IllegalArgumentException("Sent mail is empty");
            }
            uploadResponse = processMail(request, request.getInputStream());
        }
        catch (Exception e)
        {
            // Any exception, including the empty-body check above, becomes status 500 carrying the
            // exception's message.
            uploadResponse = new UploadResponse(e.getMessage(), 500);
            LOGGER.error(uploadResponse.getStatus() + " " + uploadResponse.getMessage());
            response.setStatus(uploadResponse.getStatus());
            if (uploadResponse.getChecksum().equals(""))
            {
                response.getWriter().write("ERROR no checksum");
            }
            else
            {
                response.getWriter().write("ERROR " + uploadResponse.getChecksum());
            }
            return;
        }
        // A non-200 status from the mail handling is passed to the client unchanged, with the same
        // ERROR text form as the exception path.
        if (uploadResponse.getStatus() != 200)
        {
            response.setStatus(uploadResponse.getStatus());
            LOGGER.error(uploadResponse.getStatus() + " " + uploadResponse.getMessage());
            if (uploadResponse.getChecksum().equals(""))
            {
                response.getWriter().write("ERROR no checksum");
            }
            else
            {
                response.getWriter().write("ERROR " + uploadResponse.getChecksum());
            }
            return;
        }
        response.setStatus(uploadResponse.getStatus());
        response.getWriter().write("OK " + uploadResponse.getChecksum());
    }

    /**
     * If another type is stored under either attribute name, the cast throws ClassCastException,
     * which reaches doPut's catch and becomes a 500.
     */
    static UploadResponse processMail(final HttpServletRequest request, final InputStream mailStream)
            throws Exception
    {
        final MailHandling mailHandling = new MailHandling(
                (AuthorizationResponse) request.getAttribute("response"),
                (String) request.getAttribute("authorization"));
        final UploadResponse uploadResponse = mailHandling.processMail(mailStream);
        return uploadResponse;
    }

    /**
     * Writes the result as JSON rather than doPut's plain text: the status is copied to the
     * response and the whole UploadResponse is serialized by the given mapper in both branches.
     */
    static void handleUploadResponse(final HttpServletResponse response,
            final UploadResponse uploadResponse, final ObjectMapper mapper) throws IOException
    {
        if (uploadResponse.getStatus() != 200)
        {
            response.setStatus(uploadResponse.getStatus());
            response.getWriter().write(mapper.writeValueAsString(uploadResponse));
        }
        else
        {
            final ObjectNode json = mapper.createObjectNode();
            json.put("checksum", uploadResponse.getChecksum());
            response.setStatus(uploadResponse.getStatus());
            response.getWriter().write(mapper.writeValueAsString(uploadResponse));
        }
    }

}
