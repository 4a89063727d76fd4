/*
 * Serves as the shared base for the reader's activities. It turns deep-link intents into an
 * edition to open, downloads and authenticates that edition before starting a viewer activity, and
 * colours navigation drawer items by selection, highlight and network state. onCreate prepares the
 * language-adjusted resources, the drawer item id and a credentials client; onResume registers a
 * connectivity receiver and handles VIEW intents as deep links; onPause undoes those
 * registrations. A deep link is parsed on the main thread, a background task fetches candidate
 * provisionals, and a match is posted back to the UI thread through openProvisional.
 * openProvisional may ask about mobile data before calling downloadAndOpen, which passes integer
 * result codes from its background step to onPostExecute.
 */
package com.velrotor.reader;

import android.animation.ArgbEvaluator;
import android.animation.TypeEvaluator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import androidx.drawerlayout.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.velrotor.reader.activityhelper.AuthenticateUser;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.fragments.dialogs.AlertDialogFragment;
import com.velrotor.reader.layout.NavDrawerItemLayout;
import com.velrotor.reader.model.Bias;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.Authenticate;
import com.velrotor.reader.model.network.AuthenticationFactory;
import com.velrotor.reader.model.network.DownloadInfo;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.receivers.AdsUpdateReceiver;
import com.velrotor.reader.ui.ArticlesActivity;
import com.velrotor.reader.ui.LoginBuyActivity;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.ApplicationTrackerHelper;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.NetworksUtility;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.android.ResourcesUtilities;
import com.velrotor.reader.utilities.android.SystemUtil;
import com.velrotor.reader.utilities.android.VolatileResources;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Implements the GoogleApiClient connection callbacks so this activity receives the connect and
 * failure events of the client built in onCreate.
 */
public abstract class BaseTvActivity extends Activity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    static final String TAG = BaseTvActivity.class.getSimpleName();

    private static final TypeEvaluator argbEvaluator = new ArgbEvaluator();

    /**
     * Id of the drawer view that stands for this screen. onCreate reads it from the launching
     * intent, falling back to getDefaultNavDrawerItemId, and it is used to find, highlight and
     * test the start item.
     */
    protected int navDrawerItemId;

    /**
     * Capability flags that startLoginBuyActivity forwards as intent extras. Nothing in this class
     * assigns them, so they stay false unless a subclass sets them.
     */
    protected boolean supportsLogin;

    protected boolean supportsSubscriptionNumber;

    protected boolean supportsBuy;

    protected boolean supportsVoucher;

    private boolean unusedFlag = false;

    private int unusedCounter = 0;

    private int unusedOffset = 0;

    private int unusedThreshold = 0;

    private boolean unusedEnabled = true; // unused flag

    private boolean unusedVisible = true; // unused flag

    /**
     * Built in onCreate. deleteSavedCredentials acts only while this client is connected, and
     * onDestroy disconnects it.
     */
    protected GoogleApiClient googleApiClient;

    /**
     * Cached language-adjusted Resources, created lazily by getResources and read directly by
     * handleDeepLinking for its toast strings.
     */
    protected Resources resources;

    /**
     * Restyles the drawer whenever connectivity changes, because item colours depend on
     * NetworksUtility.isNetworkConnected. It is registered in onResume and unregistered in
     * onPause.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateNavDrawerSelection(findNavDrawerItem(getNavDrawerItemId()));
            // Runs after the restyle so subclasses see the updated drawer.
            onNavigationChanged();
        }

    };

    /**
     * When true, onResume starts tracking with the Background starting method. It starts true and
     * nothing here clears it.
     */
    protected boolean startedInBackground = true;

    /**
     * Gate for the connection callbacks. When set, the next onConnected or onConnectionFailed
     * clears it first and then signs out, so the sign-out runs once.
     */
    private boolean resolvingCredentials = false;

    /**
     * Reads a string extra and parses it as an int, consuming the extra. A missing extra, a
     * non-numeric text, or a non-string extra (which getString returns as null, and parseInt
     * rejects) all leave defaultValue. Example: catalog "123" gives 123, catalog "abc" with
     * default -1 gives -1.
     */
    private int extractIntExtra(Intent intent, String extra, int defaultValue) {
        if (intent.hasExtra(extra)) {
            String idString = intent.getExtras().getString(extra);
            defaultValue = parseIntOrDefault(idString, defaultValue);
            intent.removeExtra(extra);
        }
        return defaultValue;
    }

    /**
     * Example: "7" returns 7; "7a", "" and null return defaultValue, because Integer.parseInt
     * throws NumberFormatException for each.
     */
    private int parseIntOrDefault(String idString, int defaultValue) {
        try {
            defaultValue = Integer.parseInt(idString);
        } catch (NumberFormatException e) {
            // Keep the default value
        }
        return defaultValue;
    }

    private String extractStringExtra(Intent intent, String name) {
        return extractStringExtraOrDefault(intent, name, null);
    }

    /**
     * Returns the extra's string value, or defaultValue when the extra is absent. A present extra
     * that holds a non-string comes back as null rather than the default. A present extra is
     * removed after it is read, so each deep-link parameter is consumed once.
     */
    private String extractStringExtraOrDefault(Intent intent, String name, String defaultValue) {
        String value = defaultValue;
        if (intent.hasExtra(name)) {
            value = intent.getExtras().getString(name);
        }
        if (intent.hasExtra(name)) {
            intent.removeExtra(name);
        }
        return value;
    }

    /**
     * Copies each query parameter of the data URI into a string extra of the same name, so the
     * extractors read URL links and extra-based intents alike. Example: a link ending
     * ?argument=open&catalog=42 becomes the extras argument="open" and catalog="42". For a
     * repeated name, getQueryParameter yields the first value, so only that value is kept.
     */
    private void moveQueryParamsToExtras(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            Set<String> queryNames = uri.getQueryParameterNames();
            for (String queryName : queryNames) {
                String queryValue = uri.getQueryParameter(queryName);
                if (queryValue != null) {
                    intent.putExtra(queryName, queryValue);
                }
            }
            // Clearing the data makes a repeat call with the same intent skip the copy.
            intent.setData(null);
        }
    }

    /**
     * Builds the client with the credentials API and registers this activity for its connection
     * results. build does not connect the client.
     */
    private void initCredentialsClient() {
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Auth.CREDENTIALS_API)
                .build();
    }

    private ArrayList<View> navDrawerViews = new ArrayList<View>();

    private HashMap<View, ArrayList<View>> childViewsByParent = new HashMap<View, ArrayList<View>>();

    private Handler handler;

    private int primaryDarkColor;

    private int statusBarColor;

    /**
     * Scans only the direct children of navdrawer_items_list for a view with the given id. It
     * returns null when the list view is absent or no child matches.
     */
    protected NavDrawerItemLayout findNavDrawerItem(int id) {
        LinearLayout itemsLayout = (LinearLayout)findViewById(R.id.navdrawer_items_list);
        if (itemsLayout != null) {
            for (int i=0; i<itemsLayout.getChildCount(); i++) {
                View drawerItem = itemsLayout.getChildAt(i);
                if (drawerItem.getId() == id) {
                    return (NavDrawerItemLayout)drawerItem;
                }
            }
        }
        return null;
    }

    /**
     * Empty hook for subclasses. The connectivity receiver calls it after restyling the drawer.
     */
    protected void onNavigationChanged() { }

    /*
    [open]
        date: The edition date in the form yyyy-MM-dd
        catalog: The catalog id (number) of the edition
        article: The full article reference. This has precedence over page, if both are present.
        page: The index of the page to open in the edition, if not specified cover is assumed
        username: The username to use for authentication, used together with password.
        password: The password to use for authentication.
        subscription_number: The subscription number to use for authentication.
        voucher: The voucher to use for authentication.
        customer: Name of the customer. If not specified the customer of the running app is assumed.
        folder: The folder to look up editions in.
    */

    public void handleDeepLinking(Intent intent) {
        L.debug(TAG, "handleDeepLinking " + intent);
        // Must come first, so that link query parameters are extras by the time the extractors
        // run.
        moveQueryParamsToExtras(intent);
        // Extracting argument also removes it. When onResume calls this again with the same
        // intent, the open block is therefore skipped.
        if (intent.hasExtra("argument") && "open".equals(extractStringExtra(intent, "argument"))) {
            String date;
            String article;
            String pageRef;
            int pageNumber;
            // -1 means no catalog was given. It selects the date-based lookup in the background
            // task and makes the date default to today.
            final int catalogId = extractIntExtra(intent, "catalog", -1);
            // With a catalog id, the date defaults to "". That empty date also moves the toast
            // choice below to the article or generic message.
            date = extractStringExtraOrDefault(intent, "date", catalogId == -1 ? DateHelper.getToday() : "");
            pageRef = extractStringExtraOrDefault(intent, "page", "0");
            article = extractStringExtra(intent, "article");
            if (article != null) {
                // Takes the text between the first and the last slash as the page reference.
                // Example: "x/12/y" gives start 2 and end 4, so pageRef is "12". With fewer than
                // two slashes, or two adjacent ones, end is not after start and the page parameter
                // stays.
                int start = article.indexOf('/') + 1;
                int end = article.lastIndexOf('/');
                if (start > 0 && end > start) {
                    pageRef = article.substring(start, end);
                }
            }

            String username = extractStringExtra(intent, "username");
            String password = extractStringExtra(intent, "password");
            // Credentials, subscription number and voucher are stored only when non-empty, so an
            // empty parameter leaves the stored values as they are. A username is saved only
            // together with a password.
            if (password != null && password.length() > 0) {
                User.saveCredentials(username, password);
            }
            String sn = extractStringExtra(intent, "subscription_number");
            if (sn != null && sn.length() > 0) {
                User.setSubscriptionNumber(sn);
            }
            String voucher = extractStringExtra(intent, "voucher");
            if (voucher != null && voucher.length() > 0) {
                User.setVoucher(voucher);
            }

            // A page reference that is not a plain integer, such as a non-numeric segment taken
            // from the article path, falls back to page 0.
            pageNumber = parseIntOrDefault(pageRef, 0);

            String customer = extractStringExtra(intent, "customer");
            String folder = extractStringExtra(intent, "folder");
            // An empty or missing customer means the app's own start edition name, and an empty
            // folder stays "".
            customer = customer != null && customer.length() > 0
                    ? customer : StringHelper.getStartEditionName();
            folder = folder != null && folder.length() > 0 ? folder : "";

            // The toast names the edition date when one is known, otherwise the article, otherwise
            // the newspaper in general.
            if (!TextUtils.isEmpty(date)) {
                String localizedDate = DateHelper.convertDateFormat(date, "yyyy-MM-dd", resources.getString(R.string.library_date));
                Toast.makeText(this.getApplicationContext(), resources.getString(R.string.open_deeplink_catalog,
                        resources.getString(R.string.defaultPublicationTerm), localizedDate), Toast.LENGTH_LONG).show();
            } else if (!TextUtils.isEmpty(article)) {
                Toast.makeText(this.getApplicationContext(), resources.getString(R.string.opening_article), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this.getApplicationContext(), Application.getAppResources().getString(R.string.opening_newspaper), Toast.LENGTH_LONG).show();
            }

            // Effectively final copies so the anonymous task can capture them.
            final String taskCustomer = customer;
            final String taskFolder = folder;
            final String taskArticle = article;
            final int taskPage = pageNumber;
            final String taskDate = date;
            // The network lookup runs on the thread pool. A catalog id fetches that single
            // provisional; otherwise every provisional for the customer, folder and date is
            // fetched with an empty bias.
            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... params) {
                    boolean found = false;
                    try {
                        List<Provisional> provisionals = new ArrayList<>();
                        if (catalogId != -1) {
                            provisionals.add(Provisional.fetchProvisional(taskCustomer, catalogId));
                        } else {
                            provisionals.addAll(Provisional.fetchProvisionals(taskCustomer, taskFolder, taskDate, Bias.EMPTY));
                        }
                        // Ids go in as strings, so without a catalog the id is "-1". The page is
                        // the parsed number as text. The actual open is posted to the UI thread
                        // inside this call.
                        found = openMatchingProvisional(provisionals, taskDate, catalogId + "", taskArticle, taskPage + "");
                    } catch (IOException e) {
                        // An IOException leaves found false, so the not-found toast appears.
                        L.error(TAG, e.getMessage(), e);
                    }
                    return found;
                }

                @Override
                protected void onPostExecute(Boolean found) {
                    if (!found) {
                        Toast.makeText(BaseTvActivity.this, StringHelper.capitalize(Application.getAppResources().getString(R.string.publication_not_found)), Toast.LENGTH_SHORT).show();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Restyles every NavDrawerItemLayout child of the items list, marking as selected only the one
     * whose id equals target's. A null target, for example when this screen's item is not in the
     * list, leaves the drawer untouched.
     */
    protected void updateNavDrawerSelection(NavDrawerItemLayout target) {
        if (target == null) return;
        LinearLayout itemsLayout = (LinearLayout)findViewById(R.id.navdrawer_items_list);
        for (int i=0; i<itemsLayout.getChildCount(); i++) {
            if ( itemsLayout.getChildAt(i) instanceof NavDrawerItemLayout) {
                NavDrawerItemLayout currentItem = (NavDrawerItemLayout)itemsLayout.getChildAt(i);
                styleNavDrawerItem(currentItem, target.getId(), currentItem.getId() == target.getId());
            }
        }
    }

    /**
     * Colour precedence is selected, then highlighted, then online, then offline. A highlighted
     * item keeps its normal colours even without a network, while other unselected items switch to
     * the offline colours.
     */
    protected void styleNavDrawerItem(NavDrawerItemLayout itemLayout, int selectedDrawerItemId, boolean selected) {
        ImageView navDrawerItemIcon = (ImageView)itemLayout.findViewById(R.id.icon);
        TextView navDrawerItemTitle = (TextView)itemLayout.findViewById(R.id.title);

        boolean online = NetworksUtility.isNetworkConnected();
        boolean locked = itemLayout.isHighlighted();

        if (selected) {
            itemLayout.setBackgroundResource(R.drawable.selected_navdrawer_item_background);
        } else {
            // Resource 0 removes the background, clearing a previous selection.
            itemLayout.setBackgroundResource(0);
        }

        int textColor = selected ? getResources().getColor(R.color.navdrawer_text_color_selected) :
                locked ? getResources().getColor(R.color.navdrawer_text_color) :
                online ? getResources().getColor(R.color.navdrawer_text_color) :
                        getResources().getColor(R.color.navdrawer_text_color_offline_mode);
        navDrawerItemTitle.setTextColor(textColor);

        int iconTint = selected ? getResources().getColor(R.color.navdrawer_icon_tint_selected):
                locked ? getResources().getColor(R.color.navdrawer_icon_tint) :
                        online ? getResources().getColor(R.color.navdrawer_icon_tint) :
                                getResources().getColor(R.color.navdrawer_icon_tint_offline_mode);
        navDrawerItemIcon.setColorFilter(iconTint);
    }

    /**
     * Passes the provisional, the login error text, the page and the capability flags to
     * LoginBuyActivity, and adds refId only when it is non-null. The activity is started for a
     * result with request code 9001.
     */
    public void startLoginBuyActivity(Provisional provisional, int pageNumber, String refId, String errorLogin) {
        Intent intent = new Intent(this, LoginBuyActivity.class);

        intent.putExtra("catalog_id_key", provisional);
        intent.putExtra("error_login_key", errorLogin);
        intent.putExtra("com.velrotor.reader.action.PAGE_TO_OPEN_ON_START", pageNumber);

        intent.putExtra("com.velrotor.areader.kiosk.supports_login", supportsLogin);
        intent.putExtra("com.velrotor.areader.kiosk.supports_subscription_number", supportsSubscriptionNumber);
        intent.putExtra("com.velrotor.areader.kiosk.supports_buy", supportsBuy);
        intent.putExtra("com.velrotor.areader.kiosk.supports_voucher", supportsVoucher);

        if (refId != null) {
            intent.putExtra("refid", refId);
        }

        startActivityForResult(intent, 9001);
    }

    /**
     * Gatekeeper before a download. Without a network it toasts and ends the attempt. On mobile
     * data, when mobile downloads are not allowed and isDownloaded is false, it either asks via
     * confirmMobileDownload or, if that dialog was turned off, refuses. Otherwise it downloads
     * with remoteCheck true. It shows toasts and dialogs, so callers on worker threads go through
     * openProvisionalOnUiThread.
     */
    public synchronized void openProvisional(Provisional provisional, String articleRef, int page) {
        L.debug(TAG, "Opening provisional " + provisional.getCatalog());
        if (!NetworksUtility.isNetworkConnected()) {
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            onDownloadDone(false);
            return;
        }
        //check mobile network
        boolean allowDownloadOnMobileNetwork = ReaderPreferenceUtilities.getBoolean("download_on_mobile_network", false);

        if (NetworksUtility.getActiveNetworkType() == ConnectivityManager.TYPE_MOBILE //
                && !allowDownloadOnMobileNetwork //
                && !isDownloaded(provisional)) {

            if (ReaderPreferenceUtilities.getBoolean("see_mobile_network_dialog", true)) {
                confirmMobileDownload(provisional, articleRef, page);
            } else {
                Toast.makeText(this, R.string.download_not_start_on_mobile_network, Toast.LENGTH_SHORT).show();
                onDownloadDone(false);
            }
            return;
        }
        downloadAndOpen(provisional, articleRef, page, true);
    }

    /**
     * Finds the catalog in the database on a background thread. It downloads the catalog when it
     * is missing or when isAvailable(articleRef) is false, then opens it or handles the failure on
     * the main thread. Codes: 0 already available, 1 downloaded, -1 authentication returned null
     * or an error, -2 IOException, -3 saving or stopping failed. remoteCheck false adds
     * &forcenew=true and turns a -1 straight into the login screen.
     */
    protected void downloadAndOpen(Provisional provisional, String articleRef, int page, boolean remoteCheck) {
        new AsyncTask<Void, Void, Integer>() {

            private Integer downloadCatalogData(AbstractCatalogData data) {
                // -2 stands if authenticate throws. Once it returns, -1 stands until a response
                // without an error has been saved.
                Integer ret = Integer.valueOf(-2);
                DownloadManager dm = new DownloadManager();
                try {
                    String extra = "";
                    if (!remoteCheck) {
                        extra = "&forcenew=true";
                    }

                    AuthenticateResponse authenticateResponse = Authenticate.authenticate(data.getCustomer(), data.getCatalog(), //
                            User.getUsername(), User.getPassword(), //
                            User.getDeviceId(), User.getDeviceToken(), extra, Screen.getScreenType().getQuality());
                    ret = Integer.valueOf(-1);

                    if (authenticateResponse != null && authenticateResponse.getError() == null) {
                        // Kept on the provisional so onPostExecute can hand it to the database
                        // catalog.
                        provisional.setAuthenticateResponse(authenticateResponse);
                        boolean success = dm.saveCatalog(data, authenticateResponse, false, false);
                        ret = success ? Integer.valueOf(1) : Integer.valueOf(-3);
                    }
                } catch (IOException e) {
                    L.error(TAG, e.getMessage(), e);
                    ret = Integer.valueOf(-2);
                }
                return ret;
            }

            // When a download record exists whose status is not 200, that download is stopped and
            // the result is 1 or -3, with no authentication. Otherwise it authenticates and saves
            // as for a new catalog.
            private Integer downloadCatalog(Catalog catalog) {
                DownloadManager dm = new DownloadManager();
                DownloadInfo info = dm.getDownloadInfo(catalog.getCustomer(), catalog.getCatalog());
                if (info != null && info.status != 200) {
                    boolean ok = dm.stopDownload(catalog);
                    return ok ? 1 : -3;
                }
                return downloadCatalogData(catalog);
            }

            protected Integer doInBackground(Void... params) {
                Catalog catalog = DatabaseHelper.getInstance().findCatalog(provisional.getCustomer(), provisional.getCatalog());
                Integer ret = Integer.valueOf(0);
                if (catalog != null) {
                    if (!catalog.isAvailable(articleRef)) {
                        // Catalog not completely downloaded.
                        ret = downloadCatalog(catalog);
                    }
                } else {
                    ret = downloadCatalogData(provisional);
                }
                return ret;
            }

            // Success retries with remoteCheck false. In that retry a further -1 goes straight to
            // the login screen, so authentication is repeated at most once. Failure, including a
            // null response, opens LoginBuyActivity with the server message (empty when null) and
            // ends the attempt.
            private void onUserAuthenticated(AuthenticateResponse response, Provisional provisional) {
                boolean authenticated = response != null && response.getError() == null;
                if (authenticated) {
                    downloadAndOpen(provisional, articleRef, page, false);
                } else {
                    String error = response != null ? response.getMessage() : "";
                    startLoginBuyActivity(provisional, page, articleRef, error);
                    onDownloadDone(false);
                }
            }

            @Override
            protected void onPostExecute(Integer result) {
                // Both 0 and 1 mean the catalog is now in the database. It is re-read here so
                // copyAuthenticateResponse can be applied with the provisional.
                if (result == 1 || result == 0) {
                    Catalog catalog = DatabaseHelper.getInstance(getApplicationContext()).findCatalog(provisional.getCustomer(), provisional.getCatalog());
                    catalog.copyAuthenticateResponse(provisional);
                    // articleRef chooses the viewer: a non-empty reference opens that article, an
                    // empty one opens the article list, and null opens the page spread at the
                    // requested page.
                    if (articleRef != null) {
                        if (articleRef.length() > 0) {
                            Intent intent = new Intent(BaseTvActivity.this, DynamicArticleActivity.class);
                            // Brings an existing article activity to the front instead of stacking
                            // another one.
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            intent.putExtra("extra_customer", provisional.getCustomer());
                            intent.putExtra("extra_catalog_id", provisional.getCatalog());
                            intent.putExtra("extra_type", 1);
                            intent.putExtra("extra_article_ref", articleRef);
                            startActivityForResult(intent, 1002);
                        } else {
                            Intent intent = new Intent(BaseTvActivity.this, ArticlesActivity.class);
                            intent.putExtra("extra_customer", catalog.getCustomer());
                            intent.putExtra("extra_catalog_id", catalog.getCatalog());
                            startActivityForResult(intent, 1002);
                        }
                    } else {
                        SpreadActivity.start(BaseTvActivity.this, catalog, provisional, page, 1003);

                        // On tablets this activity finishes once the spread has started.
                        if (Screen.isTablet()) {
                            BaseTvActivity.this.finish();
                        }
                    }
                    onDownloadDone(false);
                } else if (result == -1) {
                    // On the first attempt, -1 triggers a fresh authentication with the stored
                    // credentials before giving up.
                    if (remoteCheck) {
                        new AuthenticateUser(provisional.getCustomer(), provisional.getCatalog(), User.getUsername(), User.getPassword() //
                                , User.getDeviceId(), User.getDeviceToken(), new AuthenticateUser.AuthenticateUserResponse() {

                            @Override
                            public void onAuthenticated(AuthenticateResponse response) {
                                onUserAuthenticated(response, provisional);
                            }

                        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    } else {
                        // A null response takes the failure branch, which leads to the login
                        // screen.
                        onUserAuthenticated(null, provisional); // just fail
                    }
                } else if (result == -2) {
                    Toast.makeText(BaseTvActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                    onDownloadDone(false);
                } else if (result == -3) {
                    Toast.makeText(BaseTvActivity.this, Application.getAppResources().getString(R.string.error_downloading), Toast.LENGTH_SHORT).show();
                    onDownloadDone(false);
                } else {
                    Toast.makeText(BaseTvActivity.this, Application.getAppResources().getString(R.string.error_downloading), Toast.LENGTH_SHORT).show();
                    onDownloadDone(false);
                }
            }

        }.execute();
    }

    /**
     * Empty hook for subclasses. Each call in this class passes false, even after a successful
     * open.
     */
    public void onDownloadDone(boolean result) {

    }

    /**
     * True only when a download record exists with status 192 or 190; no record means false.
     * openProvisional uses it to skip the mobile-data check.
     */
    protected boolean isDownloaded(Provisional provisional) {
        DownloadManager dm = new DownloadManager();
        DownloadInfo info = dm.getDownloadInfo(provisional.getCustomer(), provisional.getCatalog());
        if (info != null) {
            L.debug(TAG, "Download status is: " + info.status);
            return info.status == 192 || //
                    info.status == 190;
        }
        return false;
    }

    /**
     * Finds the first most suitable provisional from list to match the search
     * criteria and opens it if a proper match was found.
     */
    protected boolean openMatchingProvisional(List<Provisional> provisionals, //
                                              String date, //
                                              String catalogId, //
                                              String articleRef, //
                                              String page) {
        // Prefer provisionals with matching catalog id over matching date.
        int pageNumber = 0;
        // Catalog ids are compared as text, so catalog 42 matches "42". A deep link without a
        // catalog passes "-1" here.
        for (Provisional provisional : provisionals) {
            if (String.valueOf(provisional.getCatalog()).equals(catalogId)) {
                try {
                    // A non-numeric page is logged and page 0 is used.
                    pageNumber = Integer.parseInt(page);
                } catch (NumberFormatException e) {
                    L.warn(TAG, e.getMessage(), e);
                }
                openProvisionalOnUiThread(provisional, articleRef, pageNumber);
                return true;
            }
        }

        // Then prefer provisionals with matching date.
        for (Provisional provisional : provisionals) {
            // Exact string equality, so the date must be in the same format that getPublished
            // returns.
            if (provisional.getPublished().equals(date)) {
                try {
                    pageNumber = Integer.parseInt(page);
                } catch (NumberFormatException e) {
                    L.warn(TAG, e.getMessage(), e);
                }
                openProvisionalOnUiThread(provisional, articleRef, pageNumber);
                return true;
            }
        }
        // Reached only when nothing matched. pageNumber is still 0 here, so the result is false.
        return pageNumber != 0;
    }

    /**
     * Returns at once. openProvisional runs later on the main thread, after
     * openMatchingProvisional has already reported true.
     */
    private void openProvisionalOnUiThread(final Provisional provisional, final String articleRef, final int page) {
        // openMatchingProvisional runs on a worker thread; the open shows toasts and dialogs
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                openProvisional(provisional, articleRef, page);
            }
        });
    }

    /**
     * Overridable accessor that the connectivity receiver and isOnStartItem use instead of the
     * field.
     */
    protected int getNavDrawerItemId() {
        return navDrawerItemId;
    }

    /**
     * The same string serves as the dialog id and the fragment tag.
     */
    public void showErrorDialog(int messageId) {
        AlertDialogFragment dialog = AlertDialogFragment.createResourceDialog(
                "ERROR_DIALOG", R.string.error, messageId, R.string.ok);
        dialog.show(getFragmentManager(), "ERROR_DIALOG");
    }

    /**
     * OK continues the download over mobile data with remoteCheck true, and Cancel ends the
     * attempt. The download_on_mobile_network preference is not changed, so the question comes
     * back next time.
     */
    protected void confirmMobileDownload(final Provisional provisional, final String articleRef, final int page) {
        new AlertDialog.Builder(this).setIcon(R.drawable.ic_error_24dp)
                .setTitle(R.string.login_message_title) //
                .setMessage(R.string.warning_download_on_mobile_network) //
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downloadAndOpen(provisional, articleRef, page, true);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                onDownloadDone(false);
            }
        }).show();
    }

    /**
     * Used when the launching intent carries no extra_nav_drawer_item_id; subclasses override it
     * to name their drawer item.
     */
    protected int getDefaultNavDrawerItemId() {
        return -1;
    }

    /**
     * False while drawerLayout is null, which also makes closeNavDrawer a no-op.
     */
    protected boolean isNavDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START);
    }

    protected void closeNavDrawer() {
        if ( drawerLayout != null ) {
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    /**
     * True only for the start item, when its drawer view exists and reports isLocked.
     * onBackPressed then finishes the activity instead of navigating back.
     */
    protected boolean isOnStartItem() {
        NavDrawerItemLayout selectedLayout = findNavDrawerItem(getNavDrawerItemId());
        return  getNavDrawerItemId() == R.id.nav_drawer_item_start &&  selectedLayout != null && selectedLayout.isLocked();
    }

    /**
     * Acts only for remembered users, while the client is connected and buildCredential finds an
     * account. The deletion finishes asynchronously and its outcome is only logged.
     */
    protected void deleteSavedCredentials() {

        if (User.isRemembered()) {

            final Credential credential = buildCredential();

            if (googleApiClient.isConnected() && credential != null) {
                L.debug(TAG, "Deleting credentials from Smart Lock");

                (Auth.CredentialsApi.delete(googleApiClient, credential)).setResultCallback(new ResultCallback<com.google.android.gms.common.api.Status>() {
                    @Override
                    public void onResult(com.google.android.gms.common.api.Status status) {
                        if (status.isSuccess()) {
                            L.debug(TAG, "User " + credential.getId() + " deleted");
                        } else {
                            L.debug(TAG, "User " + credential.getId() + " couldn't be deleted, status=" + status);
                        }
                    }
                });
            }
        }
    }

    /**
     * Creates the language-applied VolatileResources wrapper once and returns it from then on.
     * super.getResources is used inside so the wrapper wraps the platform resources rather than
     * calling itself.
     */
    @Override
    public Resources getResources() {
        if (resources == null) {
            Resources defaultResources = super.getResources();
            Application.applyLanguage(defaultResources);
            resources = new VolatileResources(this, defaultResources);
        }
        return resources;
    }

    /**
     * Prefers the username with its password, then falls back to the device id as an id-only
     * credential, and returns null when both are empty. Example: username "" and device id "d1"
     * give a credential with id "d1" and no password.
     */
    protected Credential buildCredential() {
        String username = User.getUsername();
        if (username.length() > 0) {
            return new Credential.Builder(username)
                    .setPassword(User.getPassword())
                    .build();
        } else {
            String deviceId = User.getDeviceId();
            if (deviceId.length() > 0) {
                return new Credential.Builder(deviceId)
                        .build();
            } else {
                // No known user account.
                return null;
            }
        }
    }

    /**
     * Starts the asynchronous removal of the saved credential, if any, and then signs out through
     * the authentication factory.
     */
    protected void signOutCredentials() {
        deleteSavedCredentials();
        AuthenticationFactory.getInstance().signOut();
    }

    /**
     * Back closes an open drawer first. On the start item it finishes and, when online, also calls
     * ActivityUtility.closeApp. Anywhere else it uses the default back navigation.
     */
    @Override
    public void onBackPressed() {
        if (isNavDrawerOpen()) {
            closeNavDrawer();
        } else if (isOnStartItem()) {
            finish();
            if (NetworksUtility.isNetworkConnected()) {
                ActivityUtility.closeApp(this);
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Pushes the new configuration into the cached wrapper using the platform display metrics,
     * then applies the app language again on top of it.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        getResources().updateConfiguration(config, super.getResources().getDisplayMetrics());
        Application.applyLanguage(getResources());
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        L.debug(TAG, "Credentials client connected");
        if (resolvingCredentials) {
            resolvingCredentials = false;
            signOutCredentials();
        }
    }

    /**
     * A failed connection still signs out. deleteSavedCredentials then skips the credential
     * deletion because the client is not connected.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        L.debug(TAG, "Credentials client connection failed");
        if (resolvingCredentials) {
            resolvingCredentials = false;
            signOutCredentials();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        L.debug(TAG, "Credentials client suspended");
    }

    /**
     * getResources is called right after super.onCreate, so the language-applied wrapper exists
     * before any colour or string is read.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = getResources();

        navDrawerItemId = getIntent().getIntExtra("extra_nav_drawer_item_id", getDefaultNavDrawerItemId());

        handler = new Handler();

        primaryDarkColor = getResources().getColor(R.color.theme_primary_dark);
        statusBarColor = primaryDarkColor;

        // Only builds the client; the connection callbacks above fire once it is connected.
        initCredentialsClient();
    }

    private DrawerLayout drawerLayout;

    /**
     * Disconnects the client only when it is connected.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * unregisterReceiver throws when the receiver is not registered; the catch logs that instead
     * of crashing.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            unregisterReceiver(connectivityReceiver);
        } catch (Exception ex) {
            L.error(TAG, ex.getMessage(), ex);
        }

        ApplicationTrackerHelper.getInstance().stopTracking();

        AdsUpdateReceiver.unregister();
    }

    /**
     * Fades main_content in from transparent over 250 ms after the layout is in place. A layout
     * without that view only logs a warning.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        View mainContentView = findViewById(R.id.main_content);
        if (mainContentView != null) {
            mainContentView.setAlpha(0);
            mainContentView.animate().alpha(1).setDuration(250);
        } else {
            L.warn(TAG, "No view with ID main_content to fade in.");
        }
    }

    /**
     * Registration here pairs with onPause. A VIEW intent is handled on every resume, but
     * handleDeepLinking consumes its data and extras, so resuming with the same intent does not
     * open the edition again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        if (startedInBackground) {
            ApplicationTrackerHelper.getInstance().startTracking(AbstractTracker.StartingMethods.Background);
        }

        TrackingUtilities.getInstance().trackOrientation(Screen.isLandscape());
        TrackingUtilities.getInstance().trackFlags(
                NetworksUtility.isNetworkConnected(),
                NetworksUtility.getActiveNetworkType() == ConnectivityManager.TYPE_WIFI
        );

        AdsUpdateReceiver.register();
        if(null != getIntent() ){
            Intent intent = getIntent();
            if(Intent.ACTION_VIEW.equals(intent.getAction())) {
                handleDeepLinking(intent);
            }
        }
    }

    /**
     * Stores whether the drawer is open under the state_of_nav_drawer key.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("com.velrotor.reader.state_of_nav_drawer", isNavDrawerOpen());
    }
}
