/*
 * Declares the search contract that answers a query against one archive with a StatsAnswer, with
 * paging, sorting, an output format, switches for which parts of each mail to include, and
 * optional statistics.
 */
package de.brametor.mailarchive.rest.api;

import de.brametor.mailarchive.archive.container.ContainerNotFoundException;
import de.brametor.mailarchive.search.BadRequestException;

import java.io.IOException;
import java.text.ParseException;

public interface BennoStatsApi {

	public StatsAnswer search(String archive,
    		String query,
    		String scid,
    		int limit,
    		String sortBy,
    		boolean ascending,
    		int page,
    		String format,
    		boolean includeHeaders,
    		boolean includeBody,
    		boolean includeAttachments,
    		boolean includeStats,
    		String stats

    ) throws IOException, ParseException, BadRequestException, org.apache.lucene.queryParser.ParseException, ContainerNotFoundException, CloneNotSupportedException;

}
