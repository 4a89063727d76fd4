/*
 * Holds a hit's snippet text and its source url, and compares them by value, which lets
 * ArchiveSearchResult's equals include its snippet.
 */
package com.velrotor.reader.model.content.search;

import java.io.Serializable;

/**
 * The text around an archive search hit (HTML markup) and the url it comes from.
 */
public class ArchiveSearchResultSnippet implements Serializable {

	private final String text;
	private final String url;

	public ArchiveSearchResultSnippet(String text, String url) {
		this.text = text;
		this.url = url;
	}

	public String getText() {
		return text;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		ArchiveSearchResultSnippet that = (ArchiveSearchResultSnippet) o;
		// Both fields take part, so equal texts from different urls are not equal, and a null
		// field equals only null. hashCode mixes the same two fields, so equal snippets hash
		// alike.
		return (text != null ? text.equals(that.text) : that.text == null)
				&& (url != null ? url.equals(that.url) : that.url == null);
	}

	@Override
	public int hashCode() {
		int result = text != null ? text.hashCode() : 0;
		result = 31 * result + (url != null ? url.hashCode() : 0);
		return result;
	}
}
