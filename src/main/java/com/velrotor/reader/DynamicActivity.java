package com.velrotor.reader;

import android.app.Fragment;
import android.os.Bundle;

import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Category;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.content.templatepackage.TemplateManifest;

import java.util.List;

/**
 * The dynamic (template based) reader of an edition. The reader screen itself is not yet here; its
 * RetainFragment keeps the edition's loaded data (ArticleDataHolder) over a configuration change.
 */
public class DynamicActivity extends BaseActivity {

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
