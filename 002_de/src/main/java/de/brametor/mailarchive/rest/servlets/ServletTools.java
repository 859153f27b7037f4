package de.brametor.mailarchive.rest.servlets;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.ArchiveNotFoundException;
import de.brametor.mailarchive.archive.IArchive;
import de.brametor.mailarchive.archive.container.ContainerNotFoundException;
import de.brametor.mailarchive.archive.container.IContainer;
import de.brametor.mailarchive.rest.api.SearchError;
import de.brametor.mailarchive.rest.utils.JsonUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Helpers shared by the servlets.
 */
public class ServletTools {

	private ServletTools() {
	}

	/**
	 * Returns the container with this identifier from the first archive that holds it.
	 */
	public static IContainer getContainer(String containerName, Benno benno) throws ContainerNotFoundException {
		if (containerName != null && benno != null) {
			for (IArchive archive : benno.getArchives()) {
				try {
					return archive.getContainerGenerator().getContainer(containerName);
				} catch (ArchiveNotFoundException ex) {
					// try the next archive
				}
			}
		}
		throw new ContainerNotFoundException(containerName);
	}

	/**
	 * The parameter as a number; absent or empty gives the default, anything else that is no
	 * number throws NumberFormatException.
	 */
	static int intParameter(HttpServletRequest request, String name, int defaultValue) {
		String value = request.getParameter(name);
		return value == null || value.isEmpty() ? defaultValue : Integer.parseInt(value);
	}

	/**
	 * "true" (in any case) is true; absent or empty gives the default.
	 */
	static boolean booleanParameter(HttpServletRequest request, String name, boolean defaultValue) {
		String value = request.getParameter(name);
		return value == null || value.isEmpty() ? defaultValue : Boolean.parseBoolean(value);
	}

	/**
	 * Answers {"error": message} with the given status.
	 */
	static void writeError(HttpServletResponse response, int status, String message) throws IOException {
		response.resetBuffer();
		response.setStatus(status);
		response.setContentType("application/json; charset=UTF-8");
		SearchError error = new SearchError();
		error.setError(message);
		JsonUtils.write(error, response.getWriter());
	}
}
