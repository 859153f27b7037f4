package de.syrivo.mailarchive.rest.tools;

import jakarta.servlet.http.HttpServletRequest;

/**
 * The client's address for the log: the first X-Forwarded-For entry when a proxy set one, else
 * the remote address.
 */
public class IpAddressExtractor {

	public String extractIpAddress(HttpServletRequest request) {
		String forwarded = request.getHeader("X-Forwarded-For");
		if (forwarded != null && !forwarded.isBlank()) {
			return forwarded.split(",")[0].trim();
		}
		return request.getRemoteAddr();
	}
}
