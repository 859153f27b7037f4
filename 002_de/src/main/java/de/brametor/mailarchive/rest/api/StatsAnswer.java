package de.brametor.mailarchive.rest.api;

import java.util.List;
import java.util.Map;

/**
 * The answer of a search: the number of matching mails, one page of hits and, when asked for,
 * the number of hits per value of the counted field.
 */
public class StatsAnswer {

	private String archive;
	private String query;
	private int hitCount;
	private int page;
	private int limit;
	private List<Map<String, Object>> hits;
	private Map<String, Integer> stats;
	private String license;

	public String getArchive() {
		return archive;
	}

	public void setArchive(String archive) {
		this.archive = archive;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public int getHitCount() {
		return hitCount;
	}

	public void setHitCount(int hitCount) {
		this.hitCount = hitCount;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public List<Map<String, Object>> getHits() {
		return hits;
	}

	public void setHits(List<Map<String, Object>> hits) {
		this.hits = hits;
	}

	public Map<String, Integer> getStats() {
		return stats;
	}

	public void setStats(Map<String, Integer> stats) {
		this.stats = stats;
	}

	public String getLicense() {
		return license;
	}

	public void setLicense(String license) {
		this.license = license;
	}
}
