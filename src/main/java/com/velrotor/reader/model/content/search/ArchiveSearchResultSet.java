package com.velrotor.reader.model.content.search;

import java.util.List;

/**
 * One page of archive search hits: the offset of the first hit, the total number of hits and the
 * number of rows asked for.
 */
public class ArchiveSearchResultSet implements SearchResultSet {

	private final int offset;
	private final int hits;
	private final int rows;
	private final List<ArchiveSearchResult> results;
	/**
	 * This is the only mutable field. It stays null until setSearchQuery is called after the set
	 * is built.
	 */
	private String searchQuery;

	public ArchiveSearchResultSet(int offset, int hits, int rows, List<ArchiveSearchResult> results) {
		this.offset = offset;
		this.hits = hits;
		this.rows = rows;
		this.results = results;
	}

	/**
	 * The total number of hits of the search, not only those in this set.
	 */
	public int getHits() {
		// Use this, not getResults().size(), for paging past this set.
		return hits;
	}

	@Override
	public List<ArchiveSearchResult> getResults() {
		return results;
	}

	@Override
	public String getSearchQuery() {
		return searchQuery;
	}

	@Override
	public void setSearchQuery(String searchQuery) {
		this.searchQuery = searchQuery;
	}
}
