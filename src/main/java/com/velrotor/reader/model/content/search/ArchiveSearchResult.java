package com.velrotor.reader.model.content.search;

/**
 * One hit of an archive search: the page of an issue (customer, catalog) that holds the text.
 * Two results are equal when all their fields are, so the same hit arriving twice is kept once.
 */
public class ArchiveSearchResult implements SearchResult {

	private final int page;
	private final String published;
	private final String title;
	private final String customer;
	private final String edition;
	private final int catalog;
	private final String thumb;
	private final String url;
	private final ArchiveSearchResultSnippet snippet;

	public ArchiveSearchResult(int page, String published, String title, String customer, String edition, int catalog,
							   String thumb, String url, ArchiveSearchResultSnippet snippet) {
		this.page = page;
		this.published = published;
		this.title = title;
		this.customer = customer;
		this.edition = edition;
		this.catalog = catalog;
		this.thumb = thumb;
		this.url = url;
		this.snippet = snippet;
	}

	public int getPage() {
		return page;
	}

	/**
	 * The published date of the issue, as the server sends it.
	 */
	public String getDate() {
		return published;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public String getCustomer() {
		return customer;
	}

	@Override
	public int getCatalogId() {
		return catalog;
	}

	/**
	 * The thumbnail url of the page.
	 */
	public String getImageUrl() {
		return thumb;
	}

	public ArchiveSearchResultSnippet getSnippet() {
		return snippet;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		ArchiveSearchResult that = (ArchiveSearchResult) o;
		// Every field takes part, and snippet is compared through
		// ArchiveSearchResultSnippet.equals. Two hits on the same page with different snippets are
		// therefore not equal.
		return page == that.page && catalog == that.catalog
				&& equal(published, that.published) && equal(title, that.title)
				&& equal(customer, that.customer) && equal(edition, that.edition)
				&& equal(thumb, that.thumb) && equal(url, that.url) && equal(snippet, that.snippet);
	}

	/**
	 * Null-safe equality: two nulls are equal, while a null and a value are not.
	 */
	private static boolean equal(Object a, Object b) {
		return a != null ? a.equals(b) : b == null;
	}

	@Override
	public int hashCode() {
		// Only page, catalog, customer and url are hashed. equals compares all of them, so equal
		// results always get equal hashes.
		int result = page;
		result = 31 * result + catalog;
		result = 31 * result + (customer != null ? customer.hashCode() : 0);
		result = 31 * result + (url != null ? url.hashCode() : 0);
		return result;
	}
}
