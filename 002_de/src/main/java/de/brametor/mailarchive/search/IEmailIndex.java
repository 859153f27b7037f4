package de.brametor.mailarchive.search;

import java.io.IOException;

import org.apache.lucene.queryParser.ParseException;

/**
 * The search over a container's mail index.
 */
public interface IEmailIndex {

	/**
	 * Runs query restricted to filterQuery (both in the query syntax of the index; an empty
	 * filterQuery restricts nothing).
	 *
	 * @param searcher who searches, for the log
	 * @param sortField stored field to sort by; empty or null sorts by relevance
	 * @param query the query
	 * @param filterQuery the query every hit must match as well
	 * @param maxHits at most this many hits are kept; 0 keeps all
	 * @param reverse sorts by sortField in descending order
	 * @throws BadRequestException on an empty query
	 * @throws ParseException on a query that does not parse
	 * @throws NoSuchObjectException when the index does not exist
	 */
	ISearchResult search(String searcher, String sortField, String query, String filterQuery, long maxHits, boolean reverse)
			throws BadRequestException, ParseException, IOException, NoSuchObjectException;
}
