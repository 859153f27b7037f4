package de.brametor.mailarchive.search;

import java.util.List;

public interface ISearchResult {

	/**
	 * Number of documents that match the query.
	 */
	int getHitCount();

	/**
	 * At most count hits, starting at hit number start (0-based), in the order of the search.
	 */
	List<IFullSearchHit> getFullHits(int start, int count);
}
