package de.brametor.mailarchive.rest.api;

/**
 * The JSON body of an error answer: {"error": "..."}.
 */
public class SearchError {

	private String error;

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
}
