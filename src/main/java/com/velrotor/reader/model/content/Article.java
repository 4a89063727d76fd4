package com.velrotor.reader.model.content;

import android.content.ContentValues;
import android.util.SparseArray;

import com.velrotor.reader.Application;
import com.velrotor.reader.fragments.helper.article.ArticleStatusHelper;
import com.velrotor.reader.model.content.search.SearchResult;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.StringHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Represents an article in a catalog.
 */
public class Article extends Zone
                              implements
                                        Container,SearchResult {
    private static final String TAG = Article.class.getSimpleName();

    private final String supertitle;

    private final float ratioThreshold = 1.1f;

    /**
     * Local id of article.
     */
    private int articleId;

    /**
     * Parent catalog of article.
     */
    private Catalog catalog;

    /**
     * String[] representation of searchTerms, if a search has been done. Else it's {@code null}.
     */
    private String[] searchTerms = null;

    private final String title;
    private final String subtitle;
    private final String blurb;
    private final String byline;
    private final String content;

    private String extra;

    private final String externalId;
    private final int priority;
    private final int categoryNumber;
    private  String categoryName;

    private List<Image> images;

    private List<Byline> bylines;

    private String type;

    private int parentArticle;

    private List<Article> childArticles;

    private List<Video> videos;

    /**
     * Instantiates a new article. Does also take care of linking all images in the constructor
     * to this Article.
     *
     * @param catalog
     *            Parent catalog
     * @param id
     *            The article id
     * @param path
     *            The article path
     * @param extra
     *            Extra text, stored as empty string if {@code null}
     * @param images
     *            The images associated with the article
     */
    public Article(int articleId, Catalog catalog, int page, String id, String title, String path, String blurb, String author,
            String content, String extra, String subtitle, String supertitle, int zPosition, String externalId, List<Image> images,
                   int priority, List<Byline> bylines, String type, int parentArticle, List<Article> childArticles,
                   List<Video> videos, int categoryNumber, String categoryName) {
        super(id, path, page, zPosition);
        this.articleId = articleId;
        this.catalog = catalog;
        this.supertitle = supertitle;
        this.title = title;
        this.subtitle = subtitle;
        this.blurb = blurb;
        this.byline = author;
        this.content = content;
        // A null extra is stored as an empty string, so getExtra and the content values built from
        // it never carry null.
        this.extra = extra == null ? "" : extra;
        this.externalId = externalId;
        this.images = images;
        this.priority = priority;
        this.bylines = bylines;
        this.type = type;
        this.parentArticle = parentArticle;
        this.childArticles = childArticles;
        this.videos = videos;
        this.categoryNumber = categoryNumber;
        this.categoryName=categoryName;
        // Each image gets a back-reference to this article. Images added later through setImages
        // are not linked this way.
        if (images != null) {
            for (final Image image : images) {
                image.setArticle(this);
            }
        }
    }

    /**
     * Joins every caption with a trailing space, giving "" when there are no images. For captions
     * "A" and "B" it returns "A B ". A null caption adds the text "null".
     */
    private String getImageCaptions() {
        final List<Image> images = getImages();
        String captions = "";
        if (images != null) {
            for (final Image image : images) {
                captions += image.getCaption() + " ";
            }
        }
        return captions;
    }

    /**
     * Goes through text {@code s} and adds html span tags, to add a class where a search hit is,
     * if {@code searchTerms} is not empty.
     *
     * @param s Text to process
     * @return Processed text
     */
    private String highlightSearchHits(String s) {
        // Check if there is a search going on;
        if (s == null) {
            // Null input becomes an empty string, so the public text getters never return null.
            s = "";
        } else if (searchTerms != null && searchTerms.length != 0) {
            // searchTerms are stored here from last search

            // Look for search terms in input string
            SparseArray<String> hits = findSearchHits(s);

            // Runs of the search-term length are wrapped in a span, counted from each recorded
            // start index. With the term "cat" in "a cat", the output is "a <span
            // class=\"search_hit\">cat</span>".
            String currentTerm = null;
            int searchTermPointer = 0;
            boolean inSearchHit = false;

            StringBuilder highlighted = new StringBuilder();

            // iterate through chars of s
            for (int i = 0; i < s.length(); i++) {
                // see if search hit is at i in the string

                String term = hits.get(i);
                // When a new hit starts while an earlier one is still open, the earlier span is
                // never closed and the count restarts for the new term. Overlapping hits therefore
                // nest the span tags.
                if (term != null) {
                    // a new search hit begins here;
                    inSearchHit = true;
                    currentTerm = term;
                    highlighted.append("<span class=\"search_hit\">");
                    searchTermPointer = 0;
                }
                highlighted.append(s.charAt(i));
                if (inSearchHit) {
                    searchTermPointer++;
                    // The closing tag goes in only after exactly term-length characters have been
                    // copied. A hit that reaches the end of the string still closes, because its
                    // characters are all inside s.
                    if (searchTermPointer == currentTerm.length()) {
                        highlighted.append("</span>");
                        inSearchHit = false;
                    }
                }
            }
            s = highlighted.toString();
        }
        return s;
    }

    /**
     * Finds positions of search hits of {@code searchTerms} in a string.
     *
     * @param s String to look in
     * @return SparseArray mapping start indices of search hits to the matched term
     */
    private SparseArray<String> findSearchHits(String s) {
        // SparseArray keeps one term per start index. When two terms match at the same position,
        // the one found later replaces the earlier.
        SparseArray<String> positions = new SparseArray<String>();
        for (String term : searchTerms) {
            // The first lookup starts at index 0. Each later lookup starts one past the previous
            // hit, so overlapping occurrences are found too. In "aaa", the term "aa" is found at 0
            // and 1.
            boolean skipOne = true;
            int fromIndex = 0;
            while (fromIndex != -1) {
                if (skipOne) skipOne = false;
                else {
                    fromIndex++;
                }
                // An empty term matches at every index, and indexOf on it returns a value one past
                // the end. The loop only ends once indexOf returns -1.
                fromIndex = s.indexOf(term, fromIndex);
                if (fromIndex != -1) {
                    positions.append(fromIndex, term);
                }
            }
        }
        return positions;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setRead() {
        // Read status is keyed by the catalog number (getCatalogId returns catalog.getCatalog())
        // and the zone name, not by articleId.
        ArticleStatusHelper.addStatus(getCatalogId(), getName());
    }

    public boolean isRead() {
        return ArticleStatusHelper.hasStatus(getCatalogId(), getName());
    }

    /**
     * Search-index row: all text fields are stripped of HTML, and the catalog key is the catalog's
     * database row id. This needs catalog to be non-null.
     */
    public ContentValues toContentValuesWithId(long articleId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("article_id", articleId);
        contentValues.put("catalogID", catalog.getCatalogId());
        contentValues.put("title", StringHelper.stripHtml(title));
        contentValues.put("blurb", StringHelper.stripHtml(blurb));
        contentValues.put("byline", StringHelper.stripHtml(byline));
        contentValues.put("content", StringHelper.stripHtml(content));
        contentValues.put("extra", StringHelper.stripHtml(extra));
        contentValues.put("subtitle", StringHelper.stripHtml(subtitle));
        contentValues.put("supertitle", StringHelper.stripHtml(supertitle));
        contentValues.put("image_captions", StringHelper.stripHtml(getImageCaptions()));
        return contentValues;
    }

    /**
     * Same row as toContentValuesWithId, but the caller supplies the catalog id, so no Catalog
     * object is needed.
     */
    public ContentValues toContentValuesWithIdAndCatalog(long articleId, int catalogId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("article_id", articleId);
        contentValues.put("catalogID", catalogId);
        contentValues.put("title", StringHelper.stripHtml(title));
        contentValues.put("blurb", StringHelper.stripHtml(blurb));
        contentValues.put("byline", StringHelper.stripHtml(byline));
        contentValues.put("content", StringHelper.stripHtml(content));
        contentValues.put("extra", StringHelper.stripHtml(extra));
        contentValues.put("subtitle", StringHelper.stripHtml(subtitle));
        contentValues.put("supertitle", StringHelper.stripHtml(supertitle));
        contentValues.put("image_captions", StringHelper.stripHtml(getImageCaptions()));
        return contentValues;
    }

    @Override
    public String getTableName() {
        return "articles";
    }

    /**
     * Set database id
     */
    public void setArticleId(int articleId) {
        this.articleId = articleId;
    }

    /**
     * Set the parent catalog for this article
     *
     * @param catalog
     *            Catalog to set
     */
    public void setCatalog(Catalog catalog) {
        this.catalog = catalog;
    }

    public void setBylines(ArrayList<Byline> bylines) {
        this.bylines = bylines;
    }

    public void setImages(List<Image> images) {
        this.images = images;
    }

    /*
     * Implementation of Container
     */

    @Override
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("catalogID", catalog.getCatalogId());
        contentValues.put("page", page);
        contentValues.put("refid", name);
        contentValues.put("title", title);
        contentValues.put("path", points);
        contentValues.put("blurb", blurb);
        contentValues.put("byline", byline);
        contentValues.put("content", content);
        contentValues.put("extra", extra);
        contentValues.put("subtitle", subtitle);
        contentValues.put("supertitle", supertitle);
        contentValues.put("z_position", zPosition);
        contentValues.put("external_id", externalId);
        contentValues.put("priority", priority);
        contentValues.put("type", type);
        contentValues.put("parent_article", parentArticle);
        contentValues.put("category_number", categoryNumber);
        contentValues.put("category_name",categoryName);
        return contentValues;
    }

    public void setParentArticle(int parentArticle) {
        this.parentArticle = parentArticle;
    }

    public void setChildArticles(List<Article> childArticles) {
        this.childArticles = childArticles;
    }

    // Implement SearchResult

    @Override
    public String getCustomer() {
        return catalog.getCustomer();
    }

    @Override
    public int getCatalogId() {
        return catalog.getCatalog();
    }

    public String getTitle() {
        return catalog.getCustomer();
    }

    public String getFolderId() {
        return catalog.getFolderId();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof Article) {
            Article article = (Article) o;
            if (articleId == article.articleId && name.equals(article.name)) return true;
        }
        return false;
    }

    public String getSnippet() {
        return catalog.getPublished();
    }

    public Catalog getCatalog() {
        return catalog;
    }

    /*
     * Public methods for getting a text with surrounded search hits within a <span> tag.
     */
    public String getTitleText() {
        return StringHelper.capitalize(highlightSearchHits(title));
    }

    public String getSupertitleText() {
        return StringHelper.capitalize(highlightSearchHits(supertitle));
    }

    public String getSubtitleText() {
        return StringHelper.capitalize(highlightSearchHits(subtitle));
    }

    public String getBlurbText() {
        return highlightSearchHits(blurb);
    }

    public String getContentText() {
        return highlightSearchHits(content);
    }

    public String getRawContent() {
        return content;
    }

    public String getExtra() {
        return extra;
    }

    public String getType() {
        return type;
    }

    public String getExternalId() {
        return externalId;
    }

    /**
     * Get the images associated with this article
     */
    public List<Image> getImages() {
        // Returns a new empty list when there are no images. Changes made to that list are not
        // kept on the article.
        return images != null ? images : new ArrayList<Image>();
    }

    /**
     * Get the portrait images associated with this article
     */
    public List<Image> getPortraitImages() {
        List<Image> portraits = null;
        if (images != null) {
            portraits = new ArrayList<Image>(images.size());
            for (Image image : images) {
                // A 100×111 image counts as portrait, because 100 × 1.1 = 110 < 111. A 100×110
                // image does not.
                if (image.getWidth() * ratioThreshold < image.getHeight()) {
                    portraits.add(image);
                }
            }
        }
        return portraits;
    }

    /**
     * Get landscape images associated with this article
     */
    public List<Image> getLandscapeImages() {
        List<Image> landscapes = null;
        if (images != null) {
            landscapes = new ArrayList<Image>(images.size());
            for (Image image : images) {
                // Landscape means the width is more than 1.1 times the height. A 111×100 image
                // qualifies.
                if (image.getHeight() * ratioThreshold < image.getWidth()) {
                    landscapes.add(image);
                }
            }
        }
        return landscapes;
    }

    /**
     * Get square images associated with this article
     */
    public List<Image> getSquareImages() {
        List<Image> squares = null;
        if (images != null) {
            squares = new ArrayList<Image>(images.size());
            for (Image image : images) {
                // Square covers the ratio range 1/1.1 to 1.1 inclusive, so the boundary cases
                // missed by the portrait and landscape tests land here. A width of 0 gives
                // Infinity or NaN, and such an image is excluded.
                float ratio = (float) image.getHeight() / (float) image.getWidth();
                if (ratio <= ratioThreshold && ratio >= 1 / ratioThreshold) {
                    squares.add(image);
                }
            }
        }
        return squares;
    }

    @Override
    public String toString() {
        return "Article (" + (catalog != null ? catalog.getCatalogId() : "no catalog") + "): page " + page + ", refID: '" + name
                + "', Title: '" + title + "', path: '" + points + "'";
    }

    /**
     * Get the database id. Type is numeric, only guaranteed to be unique locally in the database
     */
    public int getArticleId() {
        return articleId;
    }

    /**
     * Get the priority of the article; higher values sort first.
     */
    public int getPriority() {
        return priority;
    }

    /**
     * Gets the bylines of the article. If none set, tries to load them.
     *
     * @return A list of the bylines
     */
    public List<Byline> getBylines() {
        if (bylines == null) {
            // Loaded lazily from the database with articleId on first access, then cached. A null
            // result is fetched again on every call.
            bylines = DatabaseHelper.getInstance(Application.getAppContext()).getBylines(articleId);
        }
        return bylines;
    }

    public List<Video> getVideos() {
        if (videos == null) {
            videos = DatabaseHelper.getInstance(Application.getAppContext()).getVideos(articleId);
        }
        return videos;
    }

    public List<Article> getChildArticles() {
        return childArticles;
    }

    public int getCategoryNumberValue(){return categoryNumber;}


    /**
     * Sorts by descending priority. Null articles compare as equal to anything, and elements must
     * be Articles or the cast throws.
     */
    public static class PriorityComparator implements Comparator<Object> {

        public int compareByPriority(Article one, Article two) {
            if (one==null||two==null) return 0;
            // Subtracting the priorities can overflow at the int extremes and invert the order.
            return two.getPriority() - one.getPriority();
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareByPriority((Article) lhs, (Article) rhs);
        }
    }

    public static class PageAndPriorityComparator implements Comparator<Object> {

        /**
         * Sorts by ascending page, and then by descending priority within a page.
         */
        public int compareByPageAndPriority(Article one, Article two) {
            if (one==null||two==null) return 0;
            if (one.getPage() != two.getPage()) {
                return one.getPage() - two.getPage();
            } else {
                return two.getPriority() - one.getPriority();
            }
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareByPageAndPriority((Article) lhs, (Article) rhs);
        }
    }

}
