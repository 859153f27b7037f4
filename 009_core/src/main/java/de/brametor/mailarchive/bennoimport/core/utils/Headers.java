package de.brametor.mailarchive.bennoimport.core.utils;

/**
 * HTTP header names, each with the name returned by getValue().
 */
public enum Headers {
	AUTHORIZATION ("Authorization"),
	BENNOGW ("X-BENNO-GW");

	private final String value;

	Headers(String s) {
		this.value = s;
	}

	public String getValue() {
		return this.value;
	}
}
