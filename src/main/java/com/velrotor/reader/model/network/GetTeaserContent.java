/*
 * Loads teaser cards for one customer's catalog in the background. It returns the teasers already
 * stored in the database; otherwise it fetches the teaser JSON, stores each teaser and returns
 * them, and both results are sorted with PriorityComparator. The fetch sends a no-cache request
 * built from a resource URL template. Any network, status or parse error in the fetch yields null,
 * which parseTeasers turns into an empty list. refreshTeasers fetches again and replaces the
 * stored teasers for the catalog number only when the fetched version is higher, and the static
 * helpers filter teasers or list their distinct grouping keys.
 */
package com.velrotor.reader.model.network;

import android.content.res.Resources;
import android.os.AsyncTask;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.content.Teaser;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.DebugPrefsUtil;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.network.OkHttpClientFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTeaserContent extends AsyncTask<Void, Void, List<Teaser>> {

    private static final String logTag = GetTeaserContent.class.getSimpleName();

    private final String customer;
    private final int catalogNumber;

    public GetTeaserContent(String customer, int catalogNumber) {
        this.customer = customer;
        this.catalogNumber = catalogNumber;
    }

    /**
     * Keeps teasers whose category or section name equals the given one. category must not be
     * null, and a teaser that matches on both is still added once.
     */
    public static List<Teaser> filterTeasers(String category, List<Teaser> teasers) {
        List<Teaser> filteredTeasers = new ArrayList<Teaser>(teasers.size());
        for (Teaser teaser : teasers) {
            if (category.equals(teaser.getCategory()) || category.equals(teaser.getSectionName()))
                filteredTeasers.add(teaser);
        }
        return filteredTeasers;
    }

    /**
     * Collects distinct categories in first-seen order, and with fewer than two it uses distinct
     * section names instead. For example, categories [News, News] give one key, so sections
     * [Sport, Local] are returned.
     */
    public static List<String> distinctTeaserKeys(List<Teaser> teasers) {
        List<String> categories = new ArrayList<String>();
        for (Teaser teaser : teasers) {
            if (!categories.contains(teaser.getCategory()))
                categories.add(teaser.getCategory());
        }
        // If fewer than two categories use sections instead
        if (categories.size() < 2) {
            categories = new ArrayList<String>();
            for (Teaser teaser : teasers) {
                if (!categories.contains(teaser.getSectionName()))
                    categories.add(teaser.getSectionName());
            }
        }

        return categories;
    }

    private List<Teaser> parseTeasers() throws JSONException {
        List<Teaser> teasers = new ArrayList<Teaser>();
        final JSONObject json = fetchTeaserJson();
        // A failed fetch yields an empty list rather than an exception.
        if (json == null)
            return teasers;

        // These header values are copied into every teaser built below. A missing key throws
        // JSONException, which drops the whole list.
        int jsonVersion = json.getInt("version");
        int catalog = json.getInt("catalog");
        String customer = json.getString("customer");
        String published = json.getString("published");
        String folder = json.getString("folder");

        final List<Section> sections;
        {
            final JSONArray array = json.getJSONArray("sections");
            sections = new ArrayList<Section>(array.length());
            for (int i = 0; i < array.length(); i++) {
                JSONObject json_section = (JSONObject) array.get(i);

                // Sections are built with a null first argument and serve here only to map each
                // article's page to its section.
                sections.add(new Section(null,
                        json_section.getInt("first"),
                        json_section.getInt("last"),
                        json_section.getInt("width"),
                        json_section.getInt("height"),
                        json_section.getString("name"),
                        json_section.getInt("section")));

            }
        }

        final JSONArray articleJsonArray = json.getJSONArray("articles");

        final int N = articleJsonArray.length();
        for (int j = 0; j < N; j++) {
            JSONObject ajson = (JSONObject) articleJsonArray.get(j);
            int page = ajson.getInt("page");
            String refId = ajson.getString("refid");
            String title = ajson.getString("title");
            String blurb = ajson.getString("blurb");
            String externalId = ajson.getString("external_id");
            String category = ajson.getString("category");

            String sectionName = "";
            int numberOfPages = 0;
            // A page outside every section keeps an empty section name and a page count of zero.
            final Section section = Section.findSection(sections, page);
            if (section != null) {
                sectionName = section.getName();
                numberOfPages = section.getPageCount();
            }

            String imageSource = "";
            int imageWidth = 0;
            int imageHeight = 0;
            // The image object is optional; without it the source is empty and the size is 0 x 0.
            if (ajson.has("image")) {
                final JSONObject imageJson = ajson.getJSONObject("image");
                imageSource = imageJson.getString("source");
                imageWidth = imageJson.getInt("width");
                imageHeight = imageJson.getInt("height");
            }

            // priority is required, and a missing value throws JSONException from here, so
            // doInBackground returns an empty list.
            int priority = ajson.getInt("priority");
            teasers.add(new Teaser(customer, catalog, page, refId, folder, title, blurb, externalId, imageSource, jsonVersion, published, imageWidth, imageHeight, priority, category, sectionName, numberOfPages));
        }

        return teasers;
    }

    @Override
    protected List<Teaser> doInBackground(Void... params) {
        // The Teaser class lock covers the read, the inserts and the sort, and refreshTeasers
        // takes the same lock for its delete and reinsert.
        synchronized(Teaser.class) {
            try {
                // With the use_teaser_cards_in_kiosk flag off, nothing is read or fetched.
                if (!Application.getAppResources().getBoolean(R.bool.use_teaser_cards_in_kiosk))
                    return new ArrayList<Teaser>();

                List<Teaser> teasers;
                DatabaseHelper db = DatabaseHelper.getInstance();
                teasers = db.getTeasers(customer, catalogNumber);
                // Teasers read from the database get the same priority sort as fetched ones.
                if (teasers.size() > 0) {
                    Collections.sort(teasers, new Teaser.PriorityComparator());
                    return teasers;
                }

                // Reached only when the database has no teasers for this customer and catalog. The
                // fetched teasers are inserted, so the next call is served from the database.
                teasers = parseTeasers();
                for (Teaser teaser: teasers) {
                    db.insertContainer(teaser);
                }

                Collections.sort(teasers, new Teaser.PriorityComparator());
                return teasers;

            } catch (JSONException e) {
                L.error(logTag, "JSONException: " + e.getMessage(), e);
            }
            return new ArrayList<Teaser>();
        }
    }

    public JSONObject fetchTeaserJson() {
        JSONObject jsonResults = null;
        final Resources resources = Application.getAppResources();

        final String priorityForTeaserContent = resources.getString(R.string.priority_for_teaser_content);

        // The debug phone-edition preference picks which extra URL piece is used.
        final String extraUrl = DebugPrefsUtil.isUsePhoneEdition() ? resources.getString(R.string.url_teaser_content_extra_phone_edition) : resources.getString(R.string.url_teaser_content_extra);

        final String urlString = resources.getString(R.string.url_teaser_content, customer, catalogNumber, priorityForTeaserContent, extraUrl);
        L.debug(logTag, "Loading teasers url: " + urlString);

        OkHttpClient client = OkHttpClientFactory.getClient();

        // noCache makes OkHttp skip any unvalidated cached response for this request.
        final Request request = new Request.Builder()
                .url(urlString)
                .cacheControl(new CacheControl.Builder().noCache().build()).build();

        Response response = null;

        try {
            response = client.newCall(request).execute();

            // A non-success status becomes an IOException, so it joins the logged path below and
            // null is returned.
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected code " + response);
            }

            jsonResults = new JSONObject(response.body().string());
            L.verbose(logTag, "Teaser response: " + jsonResults);
        } catch (IOException e) {
            L.error(logTag, "IOException: " + e.getMessage(), e);
        } catch (JSONException e) {
            L.error(logTag, "JSONException: " + e.getMessage(), e);
        } catch (IllegalStateException e) {
            L.error(logTag, "IllegalStateException: " + e.getMessage(), e);
        } finally {
            Utils.closeQuietly(response);
        }
        return jsonResults;
    }

    /**
     * Returns false when the fetch yields no teasers or the version is not higher; the fetch and
     * parse run outside the Teaser lock.
     */
    public boolean refreshTeasers(int oldVersion) throws JSONException {
        List<Teaser> teasers = parseTeasers();

        if (teasers == null || teasers.size() <= 0)
            return false;

        // parseTeasers copies the one JSON version into every teaser, so the first teaser is
        // enough. For example, oldVersion 4 with a fetched 5 replaces the stored teasers, while a
        // fetched 4 leaves them.
        int newVersion = teasers.get(0).getVersion();

        if (newVersion > oldVersion) {
            L.debug(logTag, "Updating teasers as version has changed from " + oldVersion + " to "+ newVersion);
            synchronized(Teaser.class) {
                DatabaseHelper db = DatabaseHelper.getInstance();
                // Deletion goes by catalog number alone, and the fetched teasers are then inserted
                // while the same lock is held.
                db.deleteTeasersByCatalog(catalogNumber);
                for (Teaser teaser: teasers) {
                    db.insertContainer(teaser);
                }
            }
            return true;
        }
        return false;
    }
}
