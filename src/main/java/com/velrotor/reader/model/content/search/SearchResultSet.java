package com.velrotor.reader.model.content.search;

import java.io.Serializable;
import java.util.List;

/**
 * One page of search hits, together with the query that found them.
 */
public interface SearchResultSet extends Serializable {

	public List<? extends SearchResult> getResults();
	public String getSearchQuery();
	/**
	 * ArchiveSearchResultSet takes no query in its constructor, so the query is attached here.
	 */
	public void setSearchQuery(String searchQuery);
}
