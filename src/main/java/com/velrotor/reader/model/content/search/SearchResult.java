package com.velrotor.reader.model.content.search;

import java.io.Serializable;

/**
 * Search hit shown in results; customer and catalog id name the issue a hit belongs to, so hits of
 * one issue can be told from the others.
 */
public interface SearchResult extends Serializable {

	public String getCustomer();
	public int getCatalogId();
}
