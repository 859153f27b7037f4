package de.brametor.mailarchive.search.lucene;

import de.brametor.mailarchive.archive.container.IContainer;
import de.brametor.mailarchive.search.BadRequestException;
import de.brametor.mailarchive.search.IEmailIndex;
import de.brametor.mailarchive.search.IFullSearchHit;
import de.brametor.mailarchive.search.ISearchResult;
import de.brametor.mailarchive.search.NoSuchObjectException;
import de.brametor.mailarchive.utils.ListUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.analysis.standard.ClassicAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Fieldable;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.util.Version;

/**
 * Searches the Lucene index of a container. Queries are parsed with the analyzer the archive
 * indexes with; the default field is the mail text.
 */
public class LuceneEmailIndex implements IEmailIndex {

	private static final Logger LOGGER = LogManager.getLogger(LuceneEmailIndex.class);
	private static final Version VERSION = Version.LUCENE_36;

	private final IContainer container;
	private final String name;
	private final IndexSearcher searcher;

	/**
	 * Opens the container's index for each search.
	 */
	public LuceneEmailIndex(IContainer container, String name) {
		this(container, name, null);
	}

	/**
	 * Searches with the given (shared) searcher, which stays open.
	 */
	public LuceneEmailIndex(IContainer container, String name, IndexSearcher searcher) {
		this.container = container;
		this.name = name;
		this.searcher = searcher;
	}

	@Override
	public ISearchResult search(String searchedBy, String sortField, String query, String filterQuery, long maxHits, boolean reverse)
			throws BadRequestException, ParseException, IOException, NoSuchObjectException {
		if (query == null || query.trim().isEmpty()) {
			throw new BadRequestException("empty query");
		}
		QueryParser parser = new QueryParser(VERSION, "Text", new ClassicAnalyzer(VERSION));
		parser.setAllowLeadingWildcard(true);
		Query parsed = parser.parse(query);
		if (filterQuery != null && !filterQuery.trim().isEmpty()) {
			BooleanQuery both = new BooleanQuery();
			both.add(parsed, BooleanClause.Occur.MUST);
			both.add(parser.parse(filterQuery), BooleanClause.Occur.MUST);
			parsed = both;
		}
		LOGGER.debug(searchedBy + " searches " + name + ": " + parsed);

		IndexSearcher indexSearcher = searcher != null ? searcher : open();
		try {
			int maxDoc = Math.max(1, indexSearcher.maxDoc());
			int wanted = maxHits > 0 && maxHits < maxDoc ? (int) maxHits : maxDoc;
			TopDocs top = (sortField == null || sortField.isEmpty())
					? indexSearcher.search(parsed, wanted)
					: indexSearcher.search(parsed, null, wanted, new Sort(new SortField(sortField, SortField.STRING, reverse)));
			List<IFullSearchHit> hits = new ArrayList<>(top.scoreDocs.length);
			for (ScoreDoc scoreDoc : top.scoreDocs) {
				hits.add(new Hit(indexSearcher.doc(scoreDoc.doc), scoreDoc.score));
			}
			return new Result(top.totalHits, hits);
		} finally {
			if (searcher == null) {
				indexSearcher.getIndexReader().close();
			}
		}
	}

	private IndexSearcher open() throws NoSuchObjectException {
		Directory directory = container.getIndexPath();
		try {
			if (directory == null || !IndexReader.indexExists(directory)) {
				throw new NoSuchObjectException("No index for container " + name, null);
			}
			return new IndexSearcher(IndexReader.open(directory));
		} catch (IOException ex) {
			throw new NoSuchObjectException("Cannot open the index of container " + name, ex);
		}
	}

	private static final class Result implements ISearchResult {
		private final int hitCount;
		private final List<IFullSearchHit> hits;

		Result(int hitCount, List<IFullSearchHit> hits) {
			this.hitCount = hitCount;
			this.hits = hits;
		}

		@Override
		public int getHitCount() {
			return hitCount;
		}

		@Override
		public List<IFullSearchHit> getFullHits(int start, int count) {
			int from = Math.min(Math.max(0, start), hits.size());
			return hits.subList(from, (int) Math.min((long) from + Math.max(0, count), hits.size()));
		}
	}

	private static final class Hit implements IFullSearchHit {
		private final String id;
		private final float score;
		private final Map<String, Object> fields = new LinkedHashMap<>();

		Hit(Document document, float score) {
			this.id = document.get("id");
			this.score = score;
			for (Fieldable field : document.getFields()) {
				ListUtil.putRepeatable(fields, field.name(), field.stringValue());
			}
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public float getScore() {
			return score;
		}

		@Override
		public Map<String, Object> getFields() {
			return fields;
		}
	}
}
