/*
 * Runs one search over a container's index and turns it into a StatsAnswer: one page of hits, each
 * carrying its id alone or all its stored fields, optionally with the mail's headers, body and
 * attachments, and, when includeStats is set, counts over every hit. search checks paging and the
 * SCID filter, opens a LuceneEmailIndex on the searcher BennoSearcherManager hands out, and asks
 * for (page + 1) * limit hits, or passes 0 when statistics are wanted. addMail loads a single mail
 * from its box, and count buckets hits into a sorted map.
 */
package de.brametor.mailarchive.rest.api;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.box.MailDocumentId;
import de.brametor.mailarchive.archive.container.ContainerNotFoundException;
import de.brametor.mailarchive.archive.container.IContainer;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.rest.servlets.ServletTools;
import de.brametor.mailarchive.rest.utils.ScidUtils;
import de.brametor.mailarchive.search.BadRequestException;
import de.brametor.mailarchive.search.IEmailIndex;
import de.brametor.mailarchive.search.IFullSearchHit;
import de.brametor.mailarchive.search.ISearchResult;
import de.brametor.mailarchive.search.NoSuchObjectException;
import de.brametor.mailarchive.search.lucene.LuceneEmailIndex;
import de.syrivo.mailarchive.rest.tools.BennoSearcherManager;
import de.syrivo.mailarchive.rest.tools.JsonBuilder;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.mail.MessagingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Searches a container's index through the searchers that BennoSearcherManager keeps for
 * indexCacheTTL milliseconds.
 *
 * format "ids" answers only the id of each hit, any other format its stored index fields. stats
 * "day", "month" or "year" counts the hits per period of their date, any other value per value of
 * that stored field (e.g. SenderDomain).
 */
public class BennoStatsApiImpl implements BennoStatsApi {

	private static final Logger LOGGER = LogManager.getLogger(BennoStatsApiImpl.class);
	/**
	 * Maps a stats value to the SimpleDateFormat pattern of its bucket key; count reads any stats
	 * value missing here as a stored field name.
	 */
	private static final Map<String, String> PERIODS = Map.of("day", "yyyy-MM-dd", "month", "yyyy-MM", "year", "yyyy");

	private final Benno benno;
	/**
	 * Passed to BennoSearcherManager.getInstance on every search.
	 */
	private final long indexCacheTTL;

	public BennoStatsApiImpl(Benno benno, long indexCacheTTL) {
		this.benno = benno;
		this.indexCacheTTL = indexCacheTTL;
	}

	@Override
	public StatsAnswer search(String archive, String query, String scid, int limit, String sortBy, boolean ascending, int page, String format,
			boolean includeHeaders, boolean includeBody, boolean includeAttachments, boolean includeStats, String stats)
			throws IOException, ParseException, BadRequestException, org.apache.lucene.queryParser.ParseException, ContainerNotFoundException {
		IContainer container = ServletTools.getContainer(archive, benno);
		// This runs after the container lookup, so an unknown container is reported before bad
		// paging. Example: limit 0 or page -1 is refused here.
		if (limit < 1 || page < 0) {
			throw new BadRequestException("limit must be 1 or more and page 0 or more");
		}
		// Stays null when SCID is off, so the search then runs without a filter.
		String filter = null;
		if (container.isScidActive()) {
			// An active SCID needs a non-empty scid that ScidUtils.isScidQueryValid accepts before
			// it is quoted into the filter.
			if (scid == null || scid.isEmpty() || !ScidUtils.isScidQueryValid(scid)) {
				throw new BadRequestException("SCID is active. Please add a correct SCID parameter to your query");
			}
			// Example: scid abc gives the filter scid:"abc".
			filter = "scid:\"" + scid + "\"";
		}
		IEmailIndex index;
		// A RuntimeException from getting the searcher or building the index is rewrapped so
		// callers only see the declared IOException.
		try {
			index = new LuceneEmailIndex(container, archive, BennoSearcherManager.getInstance(indexCacheTTL).getSearcher(container));
		} catch (RuntimeException ex) {
			throw new IOException("Cannot open the index of container " + archive, ex);
		}
		// The cast makes the product long. Example: page 2, limit 10 gives 30, enough to reach
		// hits 20 to 29.
		long maxHits = includeStats ? 0 : (long) (page + 1) * limit;
		ISearchResult result;
		try {
			// ascending false, the servlets' default, passes true here.
			result = index.search("stats", sortBy, query, filter, maxHits, !ascending);
		} catch (NoSuchObjectException ex) {
			throw new IOException(ex.getMessage(), ex);
		}

		List<Map<String, Object>> hits = new ArrayList<>();
		// Example: page 2, limit 10 asks for up to 10 hits starting at hit 20.
		for (IFullSearchHit hit : result.getFullHits(page * limit, limit)) {
			// LinkedHashMap keeps "id" first in the JSON, ahead of the stored fields.
			Map<String, Object> entry = new LinkedHashMap<>();
			entry.put("id", hit.getId());
			if (!"ids".equals(format)) {
				entry.putAll(hit.getFields());
			}
			// No box is read unless at least one mail part was asked for.
			if (includeHeaders || includeBody || includeAttachments) {
				addMail(entry, container, hit.getId(), scid, includeHeaders, includeBody, includeAttachments);
			}
			hits.add(entry);
		}
		StatsAnswer answer = new StatsAnswer();
		answer.setArchive(archive);
		answer.setQuery(query);
		answer.setHitCount(result.getHitCount());
		answer.setPage(page);
		answer.setLimit(limit);
		answer.setHits(hits);
		if (includeStats) {
			// Counts cover hits 0 to getHitCount, so every match, whatever page was asked for.
			answer.setStats(count(result.getFullHits(0, result.getHitCount()), stats));
		}
		return answer;
	}

	private void addMail(Map<String, Object> entry, IContainer container, String id, String scid, boolean headers, boolean body, boolean attachments) {
		try {
			// A null scid becomes an empty string for the id.
			MailDocumentId documentId = new MailDocumentId(id, scid == null ? "" : scid);
			MailDocument document = container.getBox(documentId.getInternalBoxIndentifier()).getDocument(documentId);
			MailResult mail = JsonBuilder.createFullJsonDocument(document);
			if (headers) {
				entry.put("header", mail.getHeader());
			}
			if (body) {
				entry.put("body", mail.getBody());
			}
			if (attachments) {
				entry.put("attachments", mail.getAttachments());
			}
		} catch (ArchiveException | IOException | MessagingException | RuntimeException | de.brametor.mailarchive.parser.ParserException ex) {
			// A mail that cannot be loaded or converted marks only its own entry with an error;
			// the other hits and the answer go on.
			LOGGER.warn("Cannot load mail " + id + ": " + ex.getMessage());
			entry.put("error", "file not found");
		}
	}

	private static Map<String, Integer> count(List<IFullSearchHit> hits, String stats) throws ParseException {
		// TreeMap sorts keys as strings; the zero-padded period keys thus come out in date order.
		Map<String, Integer> counts = new TreeMap<>();
		String pattern = PERIODS.get(stats);
		SimpleDateFormat indexed = new SimpleDateFormat("yyyyMMddHHmm", Locale.ROOT);
		// Both formats use UTC, so formatting never moves a date into another period.
		indexed.setTimeZone(TimeZone.getTimeZone("UTC"));
		SimpleDateFormat period = pattern == null ? null : new SimpleDateFormat(pattern, Locale.ROOT);
		if (period != null) {
			period.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		for (IFullSearchHit hit : hits) {
			// Period buckets always read SortableDate; other stats values read that field.
			Object value = hit.getFields().get(period != null ? "SortableDate" : stats);
			// A multi-valued field counts each value once; a hit without the field counts nothing.
			List<?> values = value instanceof List ? (List<?>) value : value == null ? List.of() : List.of(value);
			for (Object one : values) {
				// Example: SortableDate 202403151230 gives 2024-03 for month and 2024-03-15 for
				// day. A date that does not parse throws and fails the whole search.
				String key = period != null ? period.format(indexed.parse((String) one)) : (String) one;
				// Starts a key at 1, or adds 1 to its count.
				counts.merge(key, 1, Integer::sum);
			}
		}
		return counts;
	}
}
