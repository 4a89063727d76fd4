package com.velrotor.reader.model.content;

import okhttp3.Response;

import android.net.Uri;
import android.text.TextUtils;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.Bias;
import com.velrotor.reader.model.content.parsers.KioskContentParser;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.image.Utils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An issue on offer in the kiosk, as the kiosk source lists it, before it is downloaded: its
 * catalog data, the front pages of its sections and the products that sell it. The statics fetch
 * the list of issues and keep, per navigation item, the region (customer prefix and folder) that
 * was chosen last.
 */
public class Provisional extends AbstractCatalogData implements Serializable {

    private static final String TAG = Provisional.class.getSimpleName();

    /**
     * Date text in a title, such as " 2016-09-01" or " - 1.9.2016"; titles are shown without it.
     */
    public static final Pattern titleDatePattern = Pattern.compile("\\s*[-,]?\\s*(\\d{4}-\\d{2}-\\d{2}|\\d{1,2}\\.\\s?\\d{1,2}\\.\\s?\\d{2,4})");

    /**
     * The version of the kiosk source format that KioskContentParser reads.
     */
    private static final String KIOSK_FORMAT_VERSION = "1";

    private static final String DEFAULT_CUSTOMER_PREFIX_KEY = "com.velrotor.reader.default_customer_prefix_";
    private static final String DEFAULT_FOLDER_ID_KEY = "com.velrotor.reader.default_folder_id_";

    private final String detail;
    private final List<FrontPage> frontPages;
    private List<Product> products;

    /**
     * Set when a newer version of an issue already read is on offer.
     */
    private boolean newVersion;

    /**
     * The first page of a section and the section's name.
     */
    public static class FrontPage implements Serializable {
        private final int pageNumber;
        private final String name;

        public FrontPage(final int pageNumber, final String name) {
            this.pageNumber = pageNumber;
            this.name = name;
        }
    }

    public Provisional(String customer, String title, String detail, String published, int catalog, int pages, int version, int width,
                       int height, int bytes, String folder, boolean archive, String edition, List<FrontPage> frontPages) {
        super(customer, null, published, catalog, pages, version, width, height, bytes, folder, archive, edition);
        this.title = title;
        this.detail = detail;
        this.frontPages = frontPages;
    }

    /**
     * Reads an issue given as JSON with the names of the kiosk source's item elements; catalog,
     * pages and version are required.
     */
    public Provisional(final JSONObject json) throws JSONException {
        this(json.optString("customer"), json.optString("title"), json.optString("detail"), json.optString("published"),
                json.getInt("catalog"), json.getInt("pages"), json.getInt("version"), json.optInt("width"), json.optInt("height"),
                json.optInt("bytes"), json.optString("folder"), json.optBoolean("archive"), json.optString("edition"),
                new ArrayList<FrontPage>());
    }

    /**
     * Fetches the issues of a customer and folder from the kiosk source. With a date, the bias
     * picks the issues before it (PAST), after it (FUTURE) or of that day (EMPTY).
     */
    public static List<Provisional> fetchProvisionals(final String customerPrefix, final String folderId, final String date,
                                                      final Bias bias) throws IOException {
        String url = StringHelper.buildUserUrl(R.string.url_kiosksource, KIOSK_FORMAT_VERSION, bias, customerPrefix, folderId);
        if (!TextUtils.isEmpty(date)) {
            url += "&date=" + Uri.encode(date);
        }
        L.debug(TAG, "Kiosk source: " + url);
        Response response = null;
        try {
            response = URLHelper.executeUrl(url);
            return new KioskContentParser(response.body().byteStream()).getItems();
        } finally {
            Utils.closeQuietly(response);
        }
    }

    public static List<Provisional> getProvisionals(final String customerPrefix, final String folderId, final String date,
                                                    final Bias bias) throws IOException {
        return fetchProvisionals(customerPrefix, folderId, date, bias);
    }

    /**
     * Fetches one issue of a customer; an issue the kiosk source does not list throws.
     */
    public static Provisional fetchProvisional(final String customer, final int catalogId) throws IOException {
        for (final Provisional provisional : fetchProvisionals(customer, "", "", Bias.EMPTY)) {
            if (provisional.getCatalog() == catalogId) {
                return provisional;
            }
        }
        throw new IOException("Issue " + customer + "/" + catalogId + " not found");
    }

    public static Provisional load(final String customer, final int catalogId) throws IOException {
        return fetchProvisional(customer, catalogId);
    }

    /**
     * The issues of the start edition and the folder chosen for the start navigation item.
     */
    public static List<Provisional> loadDefaultProvisionals() throws IOException {
        return fetchProvisionals(StringHelper.getStartEditionName(), getDefaultFolderId(R.id.nav_drawer_item_start), "", Bias.EMPTY);
    }

    /**
     * The customer prefix chosen last for the navigation item, else the customer_prefix resource.
     */
    public static String getDefaultCustomerPrefix(final int navItemId) {
        final String customerPrefix = ReaderPreferenceUtilities.getString(DEFAULT_CUSTOMER_PREFIX_KEY + navItemId, "");
        return TextUtils.isEmpty(customerPrefix) ? Application.getAppResources().getString(R.string.customer_prefix) : customerPrefix;
    }

    /**
     * The folder chosen last for the navigation item, else the app's folder id.
     */
    public static String getDefaultFolderId(final int navItemId) {
        final String folderId = ReaderPreferenceUtilities.getString(DEFAULT_FOLDER_ID_KEY + navItemId, "");
        return TextUtils.isEmpty(folderId) ? StringHelper.getFolderId() : folderId;
    }

    /**
     * Stores the customer prefix chosen for the navigation item (read by getDefaultCustomerPrefix).
     */
    public static void setDefaultCustomerPrefix(final int navItemId, final String customerPrefix) {
        ReaderPreferenceUtilities.putString(DEFAULT_CUSTOMER_PREFIX_KEY + navItemId, customerPrefix);
    }

    /**
     * Stores the folder chosen for the navigation item (read by getDefaultFolderId).
     */
    public static void setDefaultFolderId(final int navItemId, final String folderId) {
        ReaderPreferenceUtilities.putString(DEFAULT_FOLDER_ID_KEY + navItemId, folderId);
    }

    public List<Product> getProducts() {
        return products;
    }

    public void setProducts(final List<Product> products) {
        this.products = products;
    }

    /**
     * The detail text from the kiosk source, given with a purchase of it.
     */
    public String getPayload() {
        return detail;
    }

    /**
     * The front pages of the sections.
     */
    public FrontPage[] getSections() {
        return frontPages.toArray(new FrontPage[frontPages.size()]);
    }

    public void setArchive(final boolean archive) {
        this.newVersion = archive;
    }

    /**
     * The title without its date text; the edition when there is no title.
     */
    public String getCleanTitle() {
        if (!TextUtils.isEmpty(title)) {
            return titleDatePattern.matcher(title).replaceAll("");
        }
        return edition;
    }

    /**
     * The published date as the library shows it.
     */
    public String getLibraryDate() {
        return DateHelper.formatDate(getPublished(), Application.getAppResources().getString(R.string.library_date));
    }
}
