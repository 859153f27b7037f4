/*
 * Serves the login page, or the error view when Spring Security has left an authentication
 * exception in the session. The GET handler builds a message from the servlet error status code
 * and the stored exception. Only the exception sets the isError flag, stores an ErrorResponse and
 * logs the combined message. The flag and the ErrorResponse are controller fields shared by every
 * request, so the handler is synchronized to keep one request's read and reset of the flag from
 * interleaving with another's.
 */
package de.brametor.mailarchive.bennoauth.login;

import de.brametor.mailarchive.bennoauth.login.error.ErrorResponse;
import de.brametor.mailarchive.bennoauth.login.error.ErrorResponseType;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;

/**
 * The Class LoginController.
 */
@Controller
public class LoginController {

    private static final Logger LOGGER = LogManager.getLogger(LoginController.class);

    /**
     * Set only by addAuthenticationExceptionIfExists, and reset by login once the error view has
     * been chosen.
     */
    private boolean isError = false;

    /**
     * Replaced on each exception and never cleared, so it holds the latest one; it reaches the
     * model only while isError is true.
     */
    private ErrorResponse errorResponse = null;

    @GetMapping("/login")
    public synchronized String login(HttpServletRequest request, Model model) {
        StringBuilder errorMessage = new StringBuilder();
        // The status text goes only into errorMessage, which is logged only if an exception is
        // found next; a 404 with no exception changes nothing the user sees.
        addStatusCodeIfItExists(request, errorMessage);
        addAuthenticationExceptionIfExists(request, errorMessage);
        if (isError) {
            model.addAttribute("errorResponse", errorResponse);
            // Reset before returning, so the next request shows the login page unless it brings
            // its own exception.
            isError = false;
            return "error";
        }
        return "login";
    }

    private void addStatusCodeIfItExists(HttpServletRequest request, StringBuilder errorMessage) {
        // The servlet container sets this attribute when it forwards to an error page; on a plain
        // request it is absent.
        Object status = request.getAttribute("javax.servlet.error.status_code");
        if (status != null) {
            // Parsed from its string form, so a non-numeric value would throw
            // NumberFormatException out of login.
            Integer statusCode = Integer.valueOf(status.toString());
            errorMessage.append(status.toString());
            if (statusCode.intValue() == HttpStatus.NOT_FOUND.value()) {
                errorMessage.append(": The user could not be logged in. Please check the transmitted client values.");
            }
        }
    }

    private void addAuthenticationExceptionIfExists(HttpServletRequest request, StringBuilder errorMessage) {
        // Passing false keeps a session from being created for visitors who have none.
        HttpSession session = request.getSession(false);
        if (session != null) {
            AuthenticationException ex = (AuthenticationException) session
                    .getAttribute("SPRING_SECURITY_LAST_EXCEPTION");
            // Removed right after reading, so reloading /login shows the login page rather than
            // the same error again.
            session.removeAttribute("SPRING_SECURITY_LAST_EXCEPTION");
            if (ex != null) {
                errorResponse = new ErrorResponse(ErrorResponseType.ERR_AUTHZ, ex.getMessage());
                // The log line is any status prefix, then the error time in epoch seconds, then ":
                // ERR_AUTHZ " and the exception text.
                errorMessage.append(errorResponse.getErrorTime()).append(": ERR_AUTHZ ")
                        .append(ex.getMessage());
                LOGGER.error(errorMessage.toString(), ex.getStackTrace());
                isError = true;
            }
        }
    }
}
