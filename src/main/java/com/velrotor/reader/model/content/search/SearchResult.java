package com.velrotor.reader.model.content.search;

import java.io.Serializable;

/**
 * Search hit shown in results; getPriority lets callers rank hits against each other.
 */
public interface SearchResult extends Serializable {

	public String getTitle();
	public String getSnippet();
	public int getWidth();
	
	public int getPriority();
}
