/*
 * Keeps one process-wide cache of the current catalog and its template manifest, articles,
 * sections and categories, and mirrors it into a retained fragment so the data outlives a
 * recreated activity. loadArticleData is the entry point: it settles the catalog first, since
 * every later part is keyed on it, then fills each requested part in turn from memory, the
 * fragment, the database, files or a download. setCatalog drops the three lists whenever the
 * catalog changes. loadArticleData and clearCache share the class lock, so a clear cannot land
 * halfway through a load.
 */
package com.velrotor.reader.activityhelper;

import com.velrotor.reader.DynamicActivity;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Category;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.content.templatepackage.TemplateManifest;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.utilities.L;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ArticleDataHolder {

    private final static String TAG = ArticleDataHolder.class.getSimpleName();

    /**
     * Sort order the cached article list was built with; loadArticleData rebuilds the list when a
     * call asks for a different one.
     */
    private int sortOrder = 0;
    public Catalog catalog;
    public TemplateManifest templateManifest;
    public List<Section> sections;
    public List<Category> categories;
    public List<Article> articles;

    /**
     * volatile so the unlocked check in getInstance sees a fully built instance created by another
     * thread.
     */
    private volatile static ArticleDataHolder instance;

    /**
     * Double-checked locking: the outer check keeps the common path free of the lock, and the
     * inner check stops two threads that both saw null from creating two instances.
     */
    public static ArticleDataHolder getInstance() {
        if (instance == null) {
            synchronized (ArticleDataHolder.class) {
                if (instance == null) {
                    instance = new ArticleDataHolder();
                }
            }
        }
        return instance;
    }

    private ArticleDataHolder() {
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Any catalog change, even to null or to the same catalog, drops the article, section and
     * category lists, since they were read for the old catalog. The template manifest is kept,
     * because loadArticleData checks it against the catalog's customer and folder on its own.
     */
    public void setCatalog(Catalog catalog) {
        L.debug(TAG, "Setting catalog " + (catalog != null ? catalog.getCatalog() : "null"));
        this.catalog = catalog;
        setArticles(null);
        setSections(null);
        setCategories(null);
    }

    public void setTemplateManifest(TemplateManifest templateManifest) {
        this.templateManifest = templateManifest;
    }

    public void setArticles(List<Article> articles) {
        this.articles = articles;
    }

    /**
     * Fills only the requested parts, taking each first from the retained fragment, then from the
     * database or files, and writes each result back to the fragment. Returns false only when the
     * template manifest file is missing or cannot be read. Locks on the class so that two loads
     * cannot interleave their catalog switches.
     */
    public boolean loadArticleData(
            final String customer,
            final String folderId,
            final int catalogId,
            boolean loadTemplateManifest,
            int sortOrder,
            boolean loadArticles,
            boolean loadSections,
            boolean loadCategories,
            final DynamicActivity.RetainFragment rf) {

        synchronized (ArticleDataHolder.class) {
            final DatabaseHelper dbh = DatabaseHelper.getInstance();

            // Memory is checked before the fragment, so after the activity is recreated the
            // fragment's catalog refills an emptied holder.
            if (getCatalog() == null && rf != null) {
                setCatalog(rf.getCatalog());
            }
            // A catalog taken from the fragment is discarded if it belongs to another customer or
            // catalog id. The reload then runs setCatalog, which also drops the cached lists, and
            // the fragment's lists, which belong to its old catalog, are dropped too.
            if (getCatalog() == null || !getCatalog().getCustomer().equals(customer) || getCatalog().getCatalog() != catalogId) {
                setCatalog(dbh.findCatalog(customer, catalogId));
                L.warn(TAG, "After catalog DB");
                if (rf != null) {
                    rf.setArticles(null);
                    rf.setSections(null);
                    rf.setCategories(null);
                }
            }
            // Writes the settled catalog back so fragment and holder agree before any part is
            // loaded.
            if (rf != null) {
                rf.setCatalog(getCatalog());
            }

            if (loadTemplateManifest) {
                if (getTemplateManifest() == null && rf != null) {
                    setTemplateManifest(rf.getTemplateManifest());
                }

                // The manifest is reopened when it is absent, was built for another customer or
                // folder than the current catalog, or has no sets.
                if (getTemplateManifest() == null || !getCatalog().getCustomer().equals(getTemplateManifest().getCustomer())
                        || !getCatalog().getFolderId().equals(getTemplateManifest().getFolderId())
                        || getTemplateManifest().getSetCount() == 0) {
                    try {
                        setTemplateManifest(TemplateManifest.open(getCatalog().getCustomer(), getCatalog().getFolderId()));
                    } catch (FileNotFoundException e) {
                        L.warn(TAG, "FileNotFoundException: " + e.getMessage(), e);
                        return false;
                    } catch (IOException e) {
                        L.error(TAG, "IOException: " + e.getMessage(), e);
                        return false;
                    }
                }

                if (rf != null) {
                    rf.setTemplateManifest(getTemplateManifest());
                }
            }

            if (loadArticles) {
                if (getArticles() == null && rf != null) {
                    setArticles(rf.getArticles());
                }
                // Rebuilds when no list is cached or the call asks for another sort order than the
                // list was built with. Example: a list cached with order 0 and a call with order 1
                // is reloaded without the title filter, and 1 is stored.
                if (getArticles() == null || sortOrder != getSortOrder()) {
                    // Order 0 keeps only articles whose title is neither null nor empty; any other
                    // order passes no filter.
                    String where = sortOrder == 0 ? "title IS NOT NULL AND title <> '' " : null;
                    // Sorting a new ArrayList leaves the list returned by the database helper
                    // untouched and gives a list that can be sorted in place.
                    List<Article> articleList = new ArrayList<>(dbh.getArticlesWhere(getCatalog(), where));
                    Collections.sort(articleList, new Article.PageAndPriorityComparator());
                    setArticles(articleList);
                    setSortOrder(sortOrder);
                }
                if (rf != null) {
                    rf.setArticles(getArticles());
                }

                // Maybe fetch extra data
                if (getArticles().size() == 0) {
                    // An empty list triggers a download of the catalog's articles. On success the
                    // catalog row is read again, which through setCatalog also drops the section
                    // and category lists, and the articles are queried and sorted the same way.
                    // The sort order already matches the call, so it is not stored again.
                    if (DownloadManager.downloadCatalogArticles(getCatalog())) {
                        String where = sortOrder == 0 ? "title IS NOT NULL AND title <> '' " : null;
                        setCatalog(dbh.findCatalog(customer, catalogId));
                        List<Article> articleList = new ArrayList<>(dbh.getArticlesWhere(getCatalog(), where));
                        Collections.sort(articleList, new Article.PageAndPriorityComparator());
                        setArticles(articleList);
                        if (rf != null) {
                            rf.setArticles(getArticles());
                        }
                    }
                }
            }

            // Sections and categories have no sort order, so only a null list causes a database
            // read.
            if (loadSections) {
                if (getSections() == null && rf != null) {
                    setSections(rf.getSections());
                }
                if (getSections() == null) {
                    setSections(dbh.getSections(getCatalog()));
                }
                if (rf != null) {
                    rf.setSections(getSections());
                }
            }

            if (loadCategories) {
                if (getCategories() == null && rf != null) {
                    setCategories(rf.getCategories());
                }
                if (getCategories() == null) {
                    setCategories(dbh.getCategories(getCatalog(), null));
                }
                if (rf != null) {
                    rf.setCategories(getCategories());
                }
            }
            return true;
        }
    }

    public Catalog getCatalog() {
        return catalog;
    }

    public void setSections(List<Section> sections) {
        this.sections = sections;
    }

    public TemplateManifest getTemplateManifest() {
        return templateManifest;
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    public List<Article> getArticles() {
        return articles;
    }

    public List<Section> getSections() {
        return sections;
    }

    public List<Category> getCategories() {
        return categories;
    }

    /**
     * Takes the same lock as loadArticleData so fields are not cleared mid-load, and does nothing
     * when no catalog is set. sortOrder is kept; the next load still rebuilds because the article
     * list is null.
     */
    public void clearCache() {
        synchronized (ArticleDataHolder.class) {
            if (catalog != null) {
                L.debug(TAG, "Clearing article data holder cache");
                catalog = null;
                templateManifest = null;
                articles = null;
                sections = null;
                categories = null;
            }
        }
    }

    public int getSortOrder() {
        return sortOrder;
    }
}
