package com.velrotor.reader;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;

import com.velrotor.reader.activityhelper.ArticleDataHolder;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Category;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.content.templatepackage.TemplateManifest;
import com.velrotor.reader.utilities.L;

import java.util.List;

/**
 * Base of the screens of an edition opened with the extras "extra_customer" and "extra_catalog_id":
 * loads the edition's articles and template manifest (ArticleDataHolder) in the background into a
 * RetainFragment, which keeps them over a configuration change.
 */
public class DynamicActivity extends BaseActivity {

    private static final String TAG = DynamicActivity.class.getSimpleName();

    protected String customer;
    protected int catalogId;
    protected RetainFragment retainFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        customer = getIntent().getStringExtra("extra_customer");
        catalogId = getIntent().getIntExtra("extra_catalog_id", -1);

        retainFragment = (RetainFragment) getFragmentManager().findFragmentByTag(TAG);
        if (retainFragment == null) {
            retainFragment = new RetainFragment();
            getFragmentManager().beginTransaction().add(retainFragment, TAG).commit();
        }
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                return ArticleDataHolder.getInstance().loadArticleData(customer, null, catalogId, true, 0, true, false, false,
                        retainFragment);
            }

            @Override
            protected void onPostExecute(Boolean loaded) {
                if (!loaded) {
                    L.warn(TAG, "No template package for " + customer + "/" + catalogId);
                    finish();
                } else if (!isFinishing()) {
                    onArticleDataLoaded();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Called on the main thread when the retain fragment holds the edition's catalog, articles and
     * template manifest.
     */
    protected void onArticleDataLoaded() {
    }

    public static class RetainFragment extends Fragment {
        private Catalog catalog;
        private TemplateManifest templateManifest;
        private List<Article> articles;
        private List<Section> sections;
        private List<Category> categories;

        public Catalog getCatalog() {
            return catalog;
        }

        public void setCatalog(Catalog catalog) {
            this.catalog = catalog;
        }

        public TemplateManifest getTemplateManifest() {
            return templateManifest;
        }

        public void setTemplateManifest(TemplateManifest templateManifest) {
            this.templateManifest = templateManifest;
        }

        public List<Article> getArticles() {
            return articles;
        }

        public void setArticles(List<Article> articles) {
            this.articles = articles;
        }

        public List<Section> getSections() {
            return sections;
        }

        public void setSections(List<Section> sections) {
            this.sections = sections;
        }

        public List<Category> getCategories() {
            return categories;
        }

        public void setCategories(List<Category> categories) {
            this.categories = categories;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Make sure this Fragment is retained over a configuration change
            setRetainInstance(true);
        }
    }
}
