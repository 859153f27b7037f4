package de.brametor.mailarchive.search;

import java.util.Map;

/**
 * One hit of a search with the stored fields of its index document.
 */
public interface IFullSearchHit {

	/**
	 * The archive id of the mail, as MailDocumentId reads it.
	 */
	String getId();

	float getScore();

	/**
	 * Stored field name to value; a field stored more than once maps to the list of its values.
	 */
	Map<String, Object> getFields();
}
