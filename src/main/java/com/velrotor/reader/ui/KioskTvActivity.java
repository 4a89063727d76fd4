/*
 * Runs the TV kiosk screen. On create it picks the current region (customer prefix and folder id)
 * from stored defaults, intent extras and saved state, then builds a list of background data
 * callables. It starts a load that fetches the region structure, checks the provisional page list
 * and then runs all callables in parallel on a fixed thread pool. Each stage contributes bits to
 * one result mask (1 for a changed provisional list, 2 for other new content), and the
 * post-execute step uses that mask to decide whether to replace the browse fragment before it
 * loads the template manifest and schedules a teaser refresh. Picking a region and resuming start
 * a fresh load and cancel any unfinished one, while stopping cancels it; credential sign-in, push
 * and pull notification dialogs and ad downloads run alongside the load.
 */
package com.velrotor.reader.ui;

import okhttp3.Response;

import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.app.lifecycle.LifecycleHelper;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.velrotor.reader.Application;
import com.velrotor.reader.BaseTvActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ArticleDataHolder;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.fragments.dialogs.AlertDialogFragment;
import com.velrotor.reader.layout.NavDrawerItemKiosk;
import com.velrotor.reader.model.Bias;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Edition;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.Teaser;
import com.velrotor.reader.model.content.parsers.FullRSSParser;
import com.velrotor.reader.model.content.parsers.StructureParser;
import com.velrotor.reader.model.content.templatepackage.TemplateManifest;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.model.network.GetTeaserContent;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.receivers.CloudMessagingUtilities;
import com.velrotor.reader.ui.tvleanback.TvBrowseFragment;
import com.velrotor.reader.utilities.AdUtility;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.NetworksUtility;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.image.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple Tv Activity Class that gives a view for the selected Provisional Data
 */
public class KioskTvActivity extends BaseTvActivity implements
        RegionPickerFragment.RegionPickerCallBack {
    private static final String logTag = KioskTvActivity.class.getSimpleName();

    private ProgressBar progressBar;

    /**
     * Delayed teaser refresh started by updateTeasers, kept so that a newer refresh can cancel the
     * previous one before it replaces it.
     */
    private AsyncTask<Void, Void, Integer> teaserUpdateTask;
    /**
     * Set before the Google API client connects, so that onConnected requests stored credentials
     * only when this activity asked for them; the result callback clears it.
     */
    private boolean loginCheckPending;
    /**
     * Teasers of the first provisional, replaced by the teaser callable and handed to the browse
     * fragment; the download result is assigned as is, so it can be null.
     */
    private List<Teaser> teasers = new ArrayList<>();
    private TvBrowseFragment browseFragment;
    /**
     * Tri-state: null means teasers have not been checked for the current region, which forces a
     * load in the teaser callable and makes updateTeasers do nothing; true or false records
     * whether the first or second provisional had teasers.
     */
    protected Boolean hasTeasers;

    /**
     * Current kiosk load; loadKioskData cancels an unfinished one before it starts another, and
     * onResume reads its status to decide whether to reload.
     */
    protected AsyncTask<Void, Void, Integer> loadDataTask;
    /**
     * Built once in onCreate by initDataTasks; the thread pool is sized from this count and every
     * load submits all of them together.
     */
    protected List<Callable<Integer>> dataTasks;

    /**
     * Stays null when the activity was created offline, which makes loadKioskData return at once;
     * onDestroy shuts it down.
     */
    protected ExecutorService executor;

    /**
     * Set when a load finds a different provisional list, so the teaser callable reloads teasers
     * even though hasTeasers is already known; cancelLoadData clears it.
     */
    protected boolean dataChanged;
    /**
     * Marks that onSaveInstanceState ran, so onDestroy treats the destroy as a recreation and
     * keeps the article cache.
     */
    private boolean stateSaved;
    /**
     * Bits OR-ed into the load result mask: a mask of 1 means only the provisional list changed, 2
     * means only other content changed, 3 means both.
     */
    protected final int provisionalUpdateFlag = 1;
    protected final int contentUpdateFlag = 2;

    // Customer prefix and folder id of the current region
    protected String customerPrefix = "";
    /**
     * Both are empty until onCreate replaces them with the stored defaults for this nav drawer
     * item.
     */
    protected String folderId = "";

    /**
     * Starts as an immutable empty list so size checks never meet null; loads replace the whole
     * list instead of changing it.
     */
    protected List<Provisional> provisionals = Collections.emptyList();

    /**
     * Filled by the demo callable from the first item of the demo JSON; initDataTasks clears it
     * when demo issues are off or the demo catalog was already downloaded.
     */
    protected Provisional demoProvisional = null;
    /**
     * Last seen feed items; the RSS and YouTube callables compare fresh results against these to
     * decide whether to report the content flag.
     */
    protected List<FullRSS> rssItems = Collections.emptyList();
    protected List<YoutubeContentItem> youtubeItems = Collections.emptyList();
    /**
     * Region tree fetched by a load with refreshRegionContent set; null until the first such load
     * and passed to the browse fragment.
     */
    protected Edition structure = null;
    /**
     * Version of the loaded teasers; updateTeasers compares it with the first provisional, e.g.
     * teasers at 4 and provisional at 5 start a refresh.
     */
    protected int teaserVersion;
    /**
     * Created with the activity on the main thread, so posted runnables such as the delayed ad
     * download run there.
     */
    protected final Handler handler = new Handler();

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An offline start sets no layout and leaves the executor null, so later loads triggered
        // by resume or a region change return at once.
        if (NetworksUtility.isOffline()) {
            // There's no network, don't bother trying to do anything
            L.debug(logTag, getString(R.string.no_network));

        } else {
            final View decorView = getWindow().getDecorView();

            // Lets the content lay out behind the system bars while keeping the layout stable when
            // they change.
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

            setContentView(R.layout.activity_kiosk_tv);
            overridePendingTransition(0, 0);
            bindProgressBar();
            setTitle(getString(R.string.kiosk));
            // Shows the progress bar; the load's post-execute step hides it when it finishes,
            // fails or finds nothing.
            onDownloadDone(true);
            // Region priority, lowest first: stored default for this nav item, then intent extras,
            // then the prefix from saved state; the folder id is not read from saved state.
            customerPrefix = Provisional.getDefaultCustomerPrefix(navDrawerItemId);
            folderId = Provisional.getDefaultFolderId(navDrawerItemId);

            readIntentExtras();
            if (savedInstanceState != null) {
                customerPrefix = savedInstanceState
                        .getString("com.velrotor.areader.kiosk.ui.customer_prefix", customerPrefix);
            }

            // Tasks must exist before the pool is sized, and newFixedThreadPool throws on zero
            // threads, hence the minimum of 1.
            initDataTasks();
            executor = Executors.newFixedThreadPool(
                    dataTasks.size() > 0 ? dataTasks.size() : 1);
            // First load scrolls, replaces the browse fragment on any new data and refreshes the
            // region structure.
            loadKioskData(true, true, true);
            // When no user is logged in, look for a stored credential to sign in without asking.
            if (!User.isLoggedIn()) {
                connectCredentialsClient();
            }

            // Push titles are written here only once; later writes come from the load when it
            // picks a new default region.
            if (ReaderPreferenceUtilities.getString("push_titles") == null) {
                savePushTitles();
            }
        }
    }

    /**
     * Applies region and title overrides from the launching intent and sets the four login and buy
     * tab switches, each falling back to a boolean resource when its extra is absent. It must run
     * after the stored defaults are read, because the extras are meant to win over them.
     */
    private void readIntentExtras() {
        if (getIntent() != null) {
            Intent intent = getIntent();
            if (intent.getExtras() != null) {
                if (intent.getExtras().containsKey("com.velrotor.areader.kiosk.ui.customer_prefix")) {
                    customerPrefix = intent.getExtras()
                            .getString("com.velrotor.areader.kiosk.ui.customer_prefix", customerPrefix);
                }
                if (intent.getExtras().containsKey("com.velrotor.areader.kiosk.ui.folder_id")) {
                    folderId = intent.getExtras().getString("com.velrotor.areader.kiosk.ui.folder_id", folderId);
                }
                if (intent.getExtras().containsKey("com.velrotor.areader.kiosk.ui.toolbar_title")) {
                    setTitle(intent.getExtras().getString("com.velrotor.areader.kiosk.ui.toolbar_title"));
                }

            }

            supportsLogin = getIntent().getBooleanExtra("com.velrotor.areader.kiosk.supports_login",
                    resources.getBoolean(R.bool.loginbuy_show_login_tab));

            supportsSubscriptionNumber = getIntent().getBooleanExtra(
                    "com.velrotor.areader.kiosk.supports_subscription_number",
                    resources.getBoolean(R.bool.loginbuy_show_subscription_tab));

            supportsBuy = getIntent().getBooleanExtra("com.velrotor.areader.kiosk.supports_buy",
                    resources.getBoolean(R.bool.loginbuy_show_buy_tab));

            supportsVoucher = getIntent().getBooleanExtra("com.velrotor.areader.kiosk.supports_voucher",
                    resources.getBoolean(R.bool.loginbuy_show_voucher_tab));
        }
    }

    /**
     * Region picker callback: stores the picked region as this nav item's default, retitles the
     * screen, schedules an ad download three seconds later and reloads with auto-refresh on but
     * without re-fetching the structure, so any new data replaces the browse fragment.
     */
    @Override
    public void newRegionSelected(Edition region) {
        onDownloadDone(true);

        Provisional.setDefaultCustomerPrefix(navDrawerItemId, region.getLabel());
        Provisional.setDefaultFolderId(navDrawerItemId, region.getCode());

        customerPrefix = region.getLabel();
        folderId = region.getCode();
        // Null forces the teaser callable to load teasers for the new region on the next load.
        hasTeasers = null;

        setTitle(region.getName());

        // Download ad data
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                downloadAds();
            }
        }, 3000L);

        // If the rss url depends on the customer prefix, remove the stored download time
        // in order to reload new data from the rss url after changing region
        String rssUrl = resources.getString(R.string.rss_url);
        // Any of the three substrings is enough to drop the stored last-download time, so the next
        // RSS fetch downloads again; a URL without them keeps its cached time across regions.
        if (rssUrl.contains("customer") || rssUrl.contains("%s") || rssUrl.contains("%1$s")) {
            ReaderPreferenceUtilities.remove("com.velrotor.reader.full_rss_xml_last_downloaded_key" + FullRSS.getAppPackageName());
        }

        loadKioskData(false, true, false);
    }

    @Override
    public void sameRegionSelected() {
        // Do nothing
    }

    /**
     * Replaces the browse fragment with one built from the first provisional, the structure and
     * the teaser list; both callers check that provisionals is non-empty first, as get(0) would
     * throw on an empty list.
     */
    private void showBrowseFragment() {

        Bundle extras = new Bundle();
        extras.putSerializable("provisional", provisionals.get(0));
        extras.putSerializable("structure", structure);
        // teasers is declared as List, so it is cast to put it into the Bundle as Serializable;
        // the object must be an ArrayList for the cast to work.
        extras.putSerializable("teasers", (ArrayList) teasers);

        browseFragment = TvBrowseFragment.newInstance(extras);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.main_browse_fragment, browseFragment,
                "com.velrotor.areader.kiosk.tvbrowse");
        transaction.commit();
    }

    /**
     * Shows a one-off dialog for a push message carried in the launching intent; removing the
     * message extra afterwards keeps a later resume from showing it again.
     */
    private void showPushNotification() {
        AlertDialogFragment pushNotificationDialog;

        String message = "";
        String title = "";
        Intent intent = getIntent();

        if (intent != null && intent.getExtras() != null &&
                intent.getExtras().getString("com.velrotor.reader.push_notification_message") != null) {
            // Without a title extra the title is the push messaging string, lower-cased and then
            // capitalised.
            title = intent.getExtras().getString("com.velrotor.reader.push_notification_title",
                    StringHelper.capitalize(resources.getString(R.string.google_push_messaging).toLowerCase()));
            message = intent.getExtras().getString("com.velrotor.reader.push_notification_message", "");
            intent.removeExtra("com.velrotor.reader.push_notification_message");
        }

        if (message.length() > 0) {
            pushNotificationDialog = AlertDialogFragment.createTextDialog(
                    "PUSH_NOTIFICATION",
                    title,
                    message,
                    true,
                    -1,
                    -1,
                    R.string.ok);
            pushNotificationDialog.show(getFragmentManager(), "PUSH_NOTIFICATION");

            // Cancel the push notification
            NotificationManager notificationManager = (NotificationManager) getApplicationContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes the posted notification with this fixed id once its text is on screen.
            notificationManager.cancel(1337);
        }
    }

    /**
     * The pending flag has to be set before connecting because onConnected checks it; when the
     * client is already connected the request is issued straight away.
     */
    private void connectCredentialsClient() {
        loginCheckPending = true;
        if (!googleApiClient.isConnected()) {
            // Not connected yet; the credentials are requested in onConnected
            googleApiClient.connect();
        } else {
            // Already connected
            onConnected(null);
        }
    }

    /**
     * An id with a password logs in a password user; an id alone counts as a subscription number,
     * but only when the subscription tab resource is on. A null or empty id changes nothing.
     */
    private void saveCredential(Credential credential) {
        if ((credential.getId() != null) && credential.getId().length() > 0 &&
                (credential.getPassword() != null) && credential.getPassword().length() > 0) {
            // Store the logged in user with password
            User.saveCredentials(credential.getId(), credential.getPassword());
            User.setLoggedIn(true);
        } else if ((credential.getId() != null) && credential.getId().length() > 0 &&
                resources.getBoolean(R.bool.loginbuy_show_subscription_tab)) {
            // Store the logged in subscription user
            User.setSubscriptionNumber(credential.getId());
            User.setLoggedIn(true);
        }
    }

    /**
     * Request code 1001 matches the branch in onActivityResult that saves the credential picked in
     * the resolution screen.
     */
    private void resolveStatus(Status status) {
        // 6: resolution required
        if (status.getStatusCode() == 6) {
            try {
                status.startResolutionForResult(this, 1001);
            } catch (IntentSender.SendIntentException e) {
                L.error(logTag, "STATUS: Failed to send resolution.", e);
            }
        } else {
            L.error(logTag, "STATUS: Unsuccessful credential request.");
        }
    }

    /**
     * Forwards every level to the lifecycle helper; TRIM_MEMORY_MODERATE and higher levels such as
     * TRIM_MEMORY_COMPLETE also drop cached article data, while lower levels such as
     * TRIM_MEMORY_UI_HIDDEN keep it.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        L.debug(logTag, "onTrimMemory: " + level);

        LifecycleHelper.getInstance(this).onTrimMemory(level);

        // Clear the article data cache when memory is moderately low or worse
        if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            ArticleDataHolder.getInstance().clearCache();
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("kiosk_keep_adapter_state", true);
        outState.putLong("kiosk_save_state_time", System.currentTimeMillis());
        // Only the customer prefix of the region is saved; onCreate reads it back under the same
        // key.
        outState.putString("com.velrotor.areader.kiosk.ui.customer_prefix", customerPrefix);

        // Tells onDestroy that the activity is being recreated rather than closed for good.
        stateSaved = true;
    }

    @Override
    protected void onDestroy() {
        // The article cache is cleared only when the activity is destroyed without saved state and
        // without finishing; a finishing or recreated activity keeps it.
        if (!stateSaved && !isFinishing()) {
            ArticleDataHolder.getInstance().clearCache();
        }
        // Reset so the flag only covers the save that came before this destroy.
        stateSaved = false;
        if (googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
        if (executor != null) {
            // Interrupts callables still running; their isInterrupted checks then return 0.
            executor.shutdownNow();
        }
        super.onDestroy();
    }

    @Override
    protected int getDefaultNavDrawerItemId() {
        return R.id.nav_drawer_item_start;
    }


    @Override
    protected void onStart() {
        super.onStart();
        LifecycleHelper.getInstance(this).onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LifecycleHelper.getInstance(this).onPause();
    }

    /**
     * Cancels the load without interrupting its thread and hides the progress bar; onResume starts
     * a new load.
     */
    @Override
    protected void onStop() {
        super.onStop();
        LifecycleHelper.getInstance(this).onStop();
        cancelLoadData();
        onDownloadDone(false);
    }

    /**
     * Request 9001 returns from a screen that can hand back a provisional to open, with an
     * optional ref id and a start page that defaults to 1; the progress bar stays visible only
     * while a provisional is opened.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Provisional to open?
        if (requestCode == 9001) {
            onDownloadDone(true);
            if (resultCode == RESULT_OK) {
                Provisional provisional = (Provisional) data.getSerializableExtra("catalog_id_key");
                String refId = data.getStringExtra("refid");
                int pageToOpenOnStart = data.getIntExtra("com.velrotor.reader.action.PAGE_TO_OPEN_ON_START", 1);
                if (provisional != null) {
                    openProvisional(provisional, refId, pageToOpenOnStart);
                } else {
                    onDownloadDone(false);
                }
            } else {
                onDownloadDone(false);
            }
        }

        // Credential resolution result
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            Credential credential = data.getParcelableExtra("com.google.android.gms.credentials.Credential");
            saveCredential(credential);
        }

        // The base class still receives every result, including the two handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True shows the progress bar and false hides it; before bindProgressBar runs, or after an
     * offline start, the field is null and nothing happens.
     */
    @Override
    public void onDownloadDone(boolean isDownloading) {
        if (progressBar != null) {
            progressBar.setVisibility(isDownloading ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Turns off the exit animation, as onCreate does for the entry animation.
        overridePendingTransition(0, 0);
    }

    /**
     * With a check pending, asks the credentials API for stored password credentials of the reader
     * account type; success saves them, failure may start a resolution screen. The flag is cleared
     * in both cases so a later reconnect does not ask again.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        super.onConnected(connectionHint);
        if (loginCheckPending) {
            CredentialRequest request = new CredentialRequest.Builder()
                    .setPasswordLoginSupported(true)
                    .setAccountTypes("http://www.reader.example")
                    .build();

            Auth.CredentialsApi.request(googleApiClient, request).setResultCallback(
                    new ResultCallback<CredentialRequestResult>() {
                        @Override
                        public void onResult(CredentialRequestResult credentialRequestResult) {
                            if (credentialRequestResult.getStatus().isSuccess()) {
                                saveCredential(credentialRequestResult.getCredential());
                            } else {
                                resolveStatus(credentialRequestResult.getStatus());
                            }
                            loginCheckPending = false;
                        }
                    });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Language is applied again on each resume so that settings changed elsewhere take effect.
        Application.applyLanguage(getResources());
        TrackingUtilities.getInstance().trackScreen("Coverflow");

        // Both notification checks run on every resume; each shows a dialog only when there is a
        // message.
        showPushNotification();
        checkPullNotification();
        LifecycleHelper.getInstance(this).onResume();

        AsyncTask.Status loadStatus;
        if (loadDataTask != null) {
            loadStatus = loadDataTask.getStatus();
        } else {
            loadStatus = AsyncTask.Status.FINISHED;
        }

        L.debug(logTag, "Load data task status: " + loadStatus);

        // && binds tighter than ||, so this reads (prefix and folder set and status FINISHED) or
        // status not RUNNING; a load therefore starts whenever none is running, and a null task
        // counts as FINISHED.
        if (customerPrefix != null && folderId != null && loadStatus == AsyncTask.Status.FINISHED
                || loadStatus != AsyncTask.Status.RUNNING) {
            // Quiet reload: no scroll, no structure fetch, and the browse fragment is replaced
            // only when the provisional list changed.
            loadKioskData(false, false, false);
        }
    }

    /**
     * Runs three stages on an AsyncTask, each skipped once cancelled: an optional structure
     * refresh, the provisional list check, then all data callables in parallel.
     * refreshRegionContent controls the first stage, autoRefresh decides whether any new data or
     * only a new provisional list replaces the browse fragment, and smoothScrollToCurrentItem is
     * only logged.
     */
    protected void loadKioskData(
            final boolean smoothScrollToCurrentItem,
            final boolean autoRefresh, final boolean refreshRegionContent) {
        if (executor == null) {
            // Started offline: nothing to load with
            return;
        }
        // Cancel any existing task
        cancelLoadData();

        L.debug(logTag,
                "executeLoadKioskData, smoothScrollToCurrentItem=" + smoothScrollToCurrentItem +
                        ", autoRefresh=" + autoRefresh + ", refreshRegionContent=" + refreshRegionContent);

        loadDataTask = new AsyncTask<Void, Void, Integer>() {
            // Set by IO failures in any stage and reported once as a network error dialog.
            boolean hadError;

            @Override
            protected Integer doInBackground(Void... params) {
                int hasNewDataMask = 0;
                hadError = false;

                // Refresh list of regions and possible the region code (folderId) unless
                // that was explicitly denied
                if (!isCancelled() && refreshRegionContent) {
                    String structurePrefix = "";
                    Intent intent = getIntent();
                    if (intent != null && intent.getExtras() != null) {
                        // The structure prefix comes only from the intent and defaults to an empty
                        // string.
                        structurePrefix = intent.getExtras().getString("com.velrotor.areader.kiosk.ui.structure_prefix", "");
                    }

                    try {
                        structure = StructureParser.fetchEdition(structurePrefix);
                        List<Edition> regions = structure.getEditions();
                        if (regions != null && regions.size() > 0) {
                            // When the stored region no longer appears in the structure, the first
                            // region is chosen, preferring its first child, and stored as the new
                            // default; e.g. regions [A with A1, A2; B] choose A1, while [B] with
                            // no children chooses B.
                            if (!isEditionInStructure()) {
                                // Current region was not in structure file.
                                // Select a region
                                Edition region;
                                if (regions.get(0).getEditions().size() > 0) {
                                    // select child if possible
                                    region = regions.get(0).getEditions().get(0);
                                } else {
                                    // use parent region
                                    region = regions.get(0);
                                }
                                customerPrefix = region.getLabel();
                                folderId = region.getCode();

                                // Store the selected region as default
                                Provisional.setDefaultCustomerPrefix(navDrawerItemId, region.getLabel());
                                Provisional.setDefaultFolderId(navDrawerItemId, region.getCode());
                                // Persist push titles
                                savePushTitles();
                            }
                        }

                    } catch (IOException ioe) {
                        L.error(logTag, ioe.getMessage(), ioe);
                        hadError = true;
                    }
                }

                // Reload the list of provisional pages unless the cancel signal has been delivered
                if (!isCancelled()) {
                    // Always re-check list of provisional pages
                    try {
                        // The list is replaced only when the fetch returns items that differ from
                        // the current ones, so an empty result or a failed fetch keeps the
                        // previous list.
                        List<Provisional> provisionalPages = Provisional.getProvisionals(customerPrefix, folderId, "", Bias.EMPTY);
                        if (provisionalPages.size() > 0 &&
                                (provisionals.size() == 0 ||
                                        !sameProvisionals(
                                                provisionalPages, provisionals))) {
                            provisionals = provisionalPages;
                            dataChanged = true;
                            hasNewDataMask |= provisionalUpdateFlag;
                        }

                        // With the new-badge setting on, the first provisional is marked as
                        // archive when its catalog was read at an older version: read version 3
                        // with provisional version 4 sets it, read version 0 does not.
                        if (resources.getBoolean(R.bool.use_new_badge_on_first_provisional)) {
                            if (provisionals.size() > 0) {
                                Provisional firstProvisional = provisionals.get(0);
                                Catalog catalog = DatabaseHelper.getInstance().findCatalog(
                                        firstProvisional.getCustomer(),
                                        firstProvisional.getCatalog());
                                if (catalog != null) {
                                    int readVersion = catalog.readVersion();
                                    if (readVersion > 0 && readVersion < firstProvisional.getVersion()) {
                                        firstProvisional.setArchive(true);
                                    }
                                }
                            }
                        }
                    } catch (IOException ioe) {
                        L.error(logTag, "IOException: " + ioe.getMessage(), ioe);
                        hadError = true;
                    }
                }

                // Check content on all activated tasks
                // Unless the cancel signal was delivered
                if (!isCancelled()) {
                    try {
                        // Runs every callable on the pool and waits at most 30 seconds for all of
                        // them; unfinished ones are cancelled. Masks are OR-ed, so YouTube
                        // returning 2 and the provisional check setting 1 give 3.
                        List<Future<Integer>> result = executor.invokeAll(dataTasks, 30, TimeUnit.SECONDS);
                        for (Future<Integer> task : result) {
                            hasNewDataMask |= task.get();
                        }
                    } catch (InterruptedException | CancellationException e) {
                        L.error(logTag, "Data tasks exception: " + e.getMessage(), e);
                    } catch (ExecutionException e) {
                        L.error(logTag, "Data tasks ExecutionException: " + e.getMessage(), e);
                        // Only an IOException cause, such as one rethrown by the RSS callable,
                        // counts as a network error.
                        if (e.getCause() != null && e.getCause() instanceof IOException) {
                            hadError = true;
                        }
                    }
                }
                return hasNewDataMask;
            }

            @Override
            protected void onPostExecute(Integer hasNewDataMask) {
                // Display error message from known errors
                if (!isCancelled()) {
                    // The error dialog appears even when provisionals loaded, and only the spinner
                    // handling depends on the list.
                    if (hadError) {
                        showErrorDialog(R.string.network_error);
                        onDownloadDone(false);
                    }
                    if (provisionals != null && provisionals.size() > 0) {
                        // With provisionals present, a mask of 1 or 3 always replaces the
                        // fragment, while a mask of 2 does so only with autoRefresh; e.g. a quiet
                        // resume that finds only new RSS items leaves the fragment as it is.
                        if (hasNewDataMask > 0) {
                            boolean newProvisionals = (hasNewDataMask & provisionalUpdateFlag) > 0;
                            if (autoRefresh || newProvisionals) {
                                onDownloadDone(false);
                                showBrowseFragment();

                            } else {
                                L.debug(logTag, "Has new data mask is " + hasNewDataMask);

                            }
                        } else {
                            L.debug(logTag, "No new data");
                        }
                    } else {
                        // We were unable to get information about provisional pages
                        L.warn(logTag, "Unable to load provisionals");
                        onDownloadDone(false);
                    }

                    L.debug(logTag, "Done loading kiosk data");
                }

                if (!isCancelled()) {
                    // Both run after every finished load, including loads with errors or no new
                    // data.
                    loadTemplateManifest();
                    updateTeasers();
                }
            }
        };

        loadDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Compares element by element, in order, the customer, folder id, catalog and version; lists
     * of different length or a null list count as different. A null customer or folder id on the
     * reference side skips that field, and e.g. the same items with the second one's version at 7
     * against 8 give false.
     */
    public boolean sameProvisionals(List<Provisional> reference, List<Provisional> other) {
        if (reference == other) {
            return true;
        }

        boolean result = false;

        if (reference != null && other != null && reference.size() == other.size()) {
            for (int i = 0; i < reference.size(); i++) {
                Provisional refProvisional = reference.get(i);
                Provisional otherProvisional = other.get(i);
                if ((refProvisional.getCustomer() != null && !refProvisional
                        .getCustomer().equals(otherProvisional.getCustomer())) ||
                        (refProvisional.getFolderId() != null && !refProvisional
                                .getFolderId().equals(otherProvisional.getFolderId())) ||
                        refProvisional.getCatalog() != otherProvisional.getCatalog() ||
                        refProvisional.getVersion() != otherProvisional.getVersion()) {
                    return false;
                }
            }
            result = true;
        }
        return result;
    }

    @Override
    public String getCustomerPrefix() {
        return customerPrefix;
    }

    @Override
    public String getFolderId() {
        return folderId;
    }

    @Override
    public int getKioskId() {
        // Kiosk id is the nav drawer item id, the same key used for the stored default region.
        return getNavDrawerItemId();
    }

    /**
     * Builds the callables once per activity. Only the start nav item gets YouTube, RSS and demo
     * tasks, while the teaser task is added for any item when teaser cards are on; e.g. the start
     * item with RSS, demo and teasers all enabled gives four tasks and a pool of four threads.
     */
    protected void initDataTasks() {

        dataTasks = new ArrayList<>();

        if (isKioskNavSelected()) {

            // Add a YouTube data stream
            dataTasks.add(createYoutubeTask());

            // Add an RSS stream if that is enabled
            boolean rssEnabled = resources.getBoolean(R.bool.rss_enabled);
            boolean showRssCardsInKiosk = resources
                    .getBoolean(R.bool.show_rss_cards_in_kiosk);
            if (rssEnabled && showRssCardsInKiosk) {
                dataTasks.add(createRssTask());
            }

            // Add demo task if demo issues are enabled, the demo catalog has not been
            // downloaded and we have no demo provisional yet
            if (resources.getBoolean(R.bool.demo_issue)
                    && !ReaderPreferenceUtilities
                    .getBoolean("has_demo_catalog_been_downloaded", false)) {
                if (demoProvisional == null) {
                    dataTasks.add(createDemoTask());
                }
            } else {
                // Demo issues off or already downloaded: drop any earlier demo provisional.
                demoProvisional = null;
            }
        }

        // Add teaser task if teaser cards are used
        if (resources.getBoolean(R.bool.use_teaser_cards_in_kiosk)) {
            dataTasks.add(createTeaserTask());
        }
    }

    public boolean isKioskNavSelected() {
        return getNavDrawerItemId() == R.id.nav_drawer_item_start;
    }

    /**
     * Always returns 0, so it never triggers a fragment replace by itself; it only refreshes
     * teasers, hasTeasers and teaserVersion. It downloads on the first check (hasTeasers null) or
     * after the provisional list changed, waiting up to 30 seconds per download.
     */
    protected Callable<Integer> createTeaserTask() {
        return new Callable<Integer>() {
            @Override
            public Integer call() {
                if (provisionals.size() > 0) {
                    // Get teaser info
                    if (Thread.currentThread().isInterrupted()) {
                        return 0;
                    }
                    if (hasTeasers == null || dataChanged) {
                        // Load teaser data for the first provisional
                        Provisional firstProvisional = provisionals.get(0);
                        GetTeaserContent task = new GetTeaserContent(firstProvisional.getCustomer(), firstProvisional.getCatalog());
                        // Runs the download as its own AsyncTask on the shared pool and blocks
                        // this pool thread on the result.
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        try {
                            teasers = task.get(30, TimeUnit.SECONDS);
                            // If get throws, for example on timeout, teasers and hasTeasers keep
                            // their earlier values.
                            hasTeasers = (teasers != null && teasers.size() > 0);
                            if (teasers != null && teasers.size() > 0) {
                                teaserVersion = teasers.get(0).getVersion();
                                L.debug(logTag, "Setting teaser version " + teaserVersion);
                            }
                        } catch (Exception e) {
                            L
                                    .error(logTag, e.getMessage(), e);
                        }

                        if (Thread.currentThread().isInterrupted()) {
                            return 0;
                        }

                        // No teasers: check the next provisional if there is more than one
                        if ((hasTeasers == null || !hasTeasers) && provisionals.size() > 1) {
                            Provisional secondProvisional = provisionals.get(1);
                            GetTeaserContent secondTask = new GetTeaserContent(secondProvisional.getCustomer(),
                                    secondProvisional.getCatalog());
                            secondTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                            try {
                                List<Teaser> secondTeasers = secondTask.get(30, TimeUnit.SECONDS);
                                hasTeasers = secondTeasers != null && secondTeasers.size() > 0;
                            } catch (Exception e) {
                                L.error(logTag, e.getMessage(), e);
                            }
                        }
                    }
                }
                return 0;
            }
        };
    }

    protected Callable<Integer> createYoutubeTask() {
        return new Callable<Integer>() {
            // One loader per callable, so the same instance serves every load of this activity.
            private YoutubeContentLoader loader = new YoutubeContentLoader();

            @Override
            public Integer call() {
                if (Thread.currentThread().isInterrupted()) {
                    return 0;
                }

                List<YoutubeContentItem> items = loader.loadItems(null);

                // Only the first video id is compared: e.g. a new video at the top reports the
                // content flag, while changes further down return 0.
                if (items.size() > 0 && (youtubeItems.size() == 0 ||
                        !items.get(0).getVideoId().equals(youtubeItems.get(0).getVideoId()))) {
                    L
                            .debug(logTag, "Found new YouTube items, was: " + youtubeItems.size() +
                                    ", now: " + items.size());
                    youtubeItems = items;
                    return contentUpdateFlag;
                }

                return 0;
            }
        };
    }

    /**
     * Reports new items when the feed grew, or when both lists have items and the first guid
     * changed: 5 old against 6 new reports, 5 against 5 with the same first guid returns 0. An
     * IOException is logged and rethrown so its future carries it and the load shows the network
     * error.
     */
    protected Callable<Integer> createRssTask() {
        return new Callable<Integer>() {

            @Override
            public Integer call() throws IOException {
                if (Thread.currentThread().isInterrupted()) {
                    return 0;
                }

                try {
                    FullRSSParser parser = FullRSS.loadFromDefaultUrl();
                    List<FullRSS> items = parser.getItems();

                    // && binds tighter than ||, so the guid check runs only when both lists have
                    // items.
                    if (rssItems.size() < items.size() || items.size() > 0 &&
                            rssItems.size() > 0 &&
                            !items.get(0).getGuid().equals(rssItems.get(0).getGuid())) {
                        L.debug(logTag, "Found new RSS items, was: " + rssItems.size() +
                                ", now: " + items.size());

                        if (items.size() > 0 && rssItems.size() > 0) {
                            L.debug(logTag, "Found new RSS items, first item was: " +
                                    rssItems.get(0).getGuid() +
                                    ", now: " + items.get(0).getGuid());
                        }

                        rssItems = items;
                        // Persisting runs on its own task so this callable returns without waiting
                        // for the write.
                        storeRssInBackground(parser);

                        return contentUpdateFlag;
                    }
                } catch (IOException ioe) {
                    L.error(logTag, "IOException: " + ioe.getMessage(), ioe);
                    throw ioe;
                }

                return 0;
            }
        };
    }

    private void storeRssInBackground(final FullRSSParser parser) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                FullRSS.saveAll(parser);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches the demo issue info and returns 0 in every case, so demo data never sets a flag;
     * failures are only logged and leave demoProvisional as it was.
     */
    protected Callable<Integer> createDemoTask() {
        return new Callable<Integer>() {
            @Override
            public Integer call() {
                if (Thread.currentThread().isInterrupted()) {
                    return 0;
                }

                // Load demo issue info
                if (!ReaderPreferenceUtilities
                        .getBoolean("has_demo_catalog_been_downloaded", false)) {

                    // The demo URL is the url_demo format string filled with the demo customer.
                    String demoUrl = resources.getString(
                            R.string.url_demo,
                            resources.getString(R.string.demo_customer));

                    Response response = null;
                    try {
                        response = URLHelper.executeUrl(demoUrl);
                        String jsonResponse =
                                StreamHandling.readStreamToString(response.body().byteStream());

                        JSONObject jsonObject = new JSONObject(jsonResponse);

                        JSONArray contentArray = jsonObject.getJSONArray("items");
                        if (contentArray != null && contentArray.length() > 0) {
                            // Only the first item of the items array is used.
                            demoProvisional = new Provisional(contentArray.getJSONObject(0));
                        }

                    } catch (IOException | JSONException e) {
                        L.error(logTag, e.getMessage(), e);
                    } finally {
                        // The response is closed even when reading or parsing fails.
                        Utils.closeQuietly(response);
                    }
                }

                return 0;
            }
        };
    }

    /**
     * True only when a region matches both label and code of the current region, so a region with
     * the same prefix but a different folder does not count.
     */
    protected boolean isEditionInStructure() {
        for (Edition region : RegionPickerFragment.getRegions(structure)) {
            if (region.getLabel().equals(customerPrefix) && region.getCode().equals(folderId)) {
                return true;
            }
        }
        // Could not find current region in structure
        return false;
    }

    /**
     * Clearing dataChanged keeps the next load from reloading teasers unless it finds new
     * provisionals itself; cancel(false) does not interrupt the background thread.
     */
    protected void cancelLoadData() {
        dataChanged = false;
        if (loadDataTask != null && loadDataTask.getStatus() != AsyncTask.Status.FINISHED) {
            if (!loadDataTask.isCancelled()) {
                loadDataTask.cancel(false);
            }
        }
    }

    /**
     * Loads the article data of the first provisional's catalog.
     * If the catalog doesn't exist, we try to load the template manifest we have
     * stored locally.
     */
    protected void loadTemplateManifest() {
        // Load (or reload) template manifest file
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Catalog catalog = null;
                // The catalog lookup uses the current customerPrefix together with the first
                // provisional's catalog.
                if (provisionals != null && provisionals.size() > 0) {
                    Provisional provisional = provisionals.get(0);
                    catalog = DatabaseHelper.getInstance().findCatalog(
                            customerPrefix, provisional.getCatalog());
                }
                // A known catalog has its article data loaded again; otherwise the manifest stored
                // for the current region is opened.
                if (catalog != null) {
                    ArticleDataHolder
                            .getInstance()
                            .loadArticleData(
                                    customerPrefix,
                                    folderId,
                                    catalog.getCatalog(),
                                    true,
                                    1,
                                    true,
                                    true,
                                    true,
                                    null);
                } else {
                    ArticleDataHolder holder = ArticleDataHolder.getInstance();
                    // Skips reopening when the holder already has a manifest for the same customer
                    // and folder, e.g. on a reload without a region change.
                    if (holder.getTemplateManifest() == null ||
                            !customerPrefix.equals(holder.getTemplateManifest().getCustomer()) ||
                            !folderId.equals(holder.getTemplateManifest().getFolderId())) {
                        try {
                            holder.setTemplateManifest(TemplateManifest.open(
                                    customerPrefix,
                                    folderId));
                            L.debug(logTag,
                                    "Loaded template manifest to ArticleDataHolder");
                        } catch (FileNotFoundException e) {
                            L.debug(logTag, "Template manifest file not found");
                        } catch (IOException e) {
                            L.error(logTag,
                                    "IOException: " + e.getMessage(), e);
                        }
                    }
                }
                return null;
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Starts a refresh only when teasers were checked (hasTeasers not null) and the teaser version
     * is behind the first provisional: 4 against 5 refreshes, 5 against 5 does nothing. Any
     * earlier refresh is cancelled first.
     */
    protected void updateTeasers() {
        // Get the first page
        if (provisionals.size() > 0) {
            final Provisional provisional = provisionals.get(0);

            if (hasTeasers != null) {
                // Teaser content enabled, check if they are outdated
                if (teaserVersion < provisional.getVersion()) {

                    if (teaserUpdateTask != null) {
                        teaserUpdateTask.cancel(false);
                    }

                    teaserUpdateTask = new AsyncTask<Void, Void, Integer>() {
                        @Override
                        protected Integer doInBackground(Void... params) {
                            if (!isCancelled() && provisionals.size() > 0) {
                                final Provisional provisional = provisionals.get(0);
                                L
                                        .debug(logTag,
                                                "UpdateTeasersTask, catalog=" +
                                                        provisional.getCatalog());
                                GetTeaserContent task = new GetTeaserContent(
                                        provisional.getCustomer(),
                                        provisional.getCatalog());
                                try {
                                    // Delay before trying to complete task, currently 2 seconds.
                                    Thread.sleep(2000);
                                    if (isCancelled()) {
                                        return 0;
                                    }

                                    // When the teasers changed, a fully downloaded catalog has its
                                    // content deleted and downloaded again and the article cache
                                    // cleared; blank pages are removed first when the provisional
                                    // is newer than the catalog.
                                    if (task.refreshTeasers(teaserVersion)) {
                                        // Teasers have been updated
                                        Catalog catalog = DatabaseHelper.getInstance().findCatalog(provisional.getCustomer(), provisional.getCatalog());
                                        if (catalog != null && catalog.getPartialContent() == AbstractCatalogData.PartialContent.Full) {
                                            if (provisional.getVersion() > catalog.getVersion()) {
                                                if (catalog.deleteEmptyPages()) {
                                                    L.debug(logTag, "Some blank pages removed");
                                                }
                                            }
                                            // Delete and re-download the catalog content
                                            DatabaseHelper.getInstance()
                                                    .deleteCatalogContent(catalog);
                                            DownloadManager.downloadCatalogArticles(catalog);
                                            ArticleDataHolder.getInstance().clearCache();
                                        }

                                        L
                                                .debug(logTag,
                                                        "Teaser data updated from " +
                                                                teaserVersion +
                                                                " to " +
                                                                provisional.getVersion());
                                        // Recorded so the next updateTeasers call does not refresh
                                        // the same version again.
                                        teaserVersion = provisional.getVersion();
                                        return contentUpdateFlag;
                                    }
                                } catch (JSONException | InterruptedException e) {
                                    L.error(logTag, e.getMessage(), e);
                                }
                            }
                            return 0;
                        }

                        @Override
                        protected void onPostExecute(Integer hasNewDataMask) {
                            // A non-zero mask rebuilds the browse fragment with the current teaser
                            // list.
                            if (!isCancelled()) {
                                if (hasNewDataMask > 0) {
                                    L.debug(logTag, "Has new data mask is " +
                                            hasNewDataMask);
                                    // Update browse fragment
                                    showBrowseFragment();
                                } else {
                                    L.debug(logTag, "No new teasers");
                                }
                            }
                        }
                    };
                    teaserUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }

    /**
     * Locking AdUtility.class lets only one download run at a time among callers that take the
     * same lock.
     */
    protected void downloadAds() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    synchronized (AdUtility.class) {
                        AdUtility.download(AdUtility.getAdSource());
                    }
                } catch (IOException e) {
                    L.error(logTag, "Error downloading: " + e.getMessage(), e);
                }
                return null;
            }
        }
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Must be called after setContentView; until then the field stays null and onDownloadDone does
     * nothing.
     */
    protected void bindProgressBar() {
        progressBar = (ProgressBar) findViewById(R.id.kiosk_download_progress_bar);
    }


    /**
     * Polls for a pull notification for the main prefix and passes the last seen id, or an empty
     * string when none is stored, then shows the returned message in a dialog; an empty main
     * prefix skips the check.
     */
    protected void checkPullNotification() {
        String regionPrefix = StringHelper.getMainPrefix();
        if (regionPrefix.length() != 0) {
            int id = ReaderPreferenceUtilities.getInt("PULL_NOTIFICATION_ID", 0);
            final String url =
                    resources.getString(
                            R.string.url_pull_notification, regionPrefix,
                            id > 0 ? id : "");

            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    Response response = null;
                    try {
                        response = URLHelper.executeUrl(url);
                        String jsonResponse =
                                StreamHandling.readStreamToString(response
                                        .body().byteStream());

                        if (jsonResponse != null && jsonResponse.length() > 0) {
                            JSONObject jsonObject = new JSONObject(jsonResponse);
                            // A missing id gives the string "null", which is handled the same as
                            // an explicit "null".
                            String id = jsonObject.optString("id", "null");

                            // An id of "null" means there is no notification
                            if (!"null".equalsIgnoreCase(id)) {
                                // Store the notification ID we received
                                ReaderPreferenceUtilities.putIntNow("PULL_NOTIFICATION_ID",
                                        Integer.parseInt(id));
                                return jsonObject.getString("message");
                            }
                        }

                    } catch (IOException | JSONException e) {
                        L.error(logTag, e.getMessage() + ", url=" + url, e);
                    } finally {
                        Utils.closeQuietly(response);
                    }

                    // An empty string means onPostExecute shows no dialog.
                    return "";
                }

                @Override
                protected void onPostExecute(String message) {
                    if (message.length() > 0) {
                        AlertDialogFragment dialog = AlertDialogFragment.createMixedDialog(
                                "PULL_NOTIFICATION",
                                R.string.notification_headline,
                                message,
                                R.string.ok);
                        dialog.show(getFragmentManager(), "PULL_NOTIFICATION");
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Walks the nav drawer's kiosk items and joins each item's stored default region as
     * prefix/folder, separated by commas; items missing either value are skipped. E.g. two items
     * with a/1 and b/2 give "a/1,b/2", and no drawer list or no entries give an empty string.
     */
    protected String buildPushTitles() {
        // Build the string
        StringBuilder builder = new StringBuilder();
        LinearLayout navdrawerItemsList = (LinearLayout) findViewById(R.id.navdrawer_items_list);
        if (navdrawerItemsList != null) {
            for (int i = 0; i < navdrawerItemsList.getChildCount(); i++) {
                View view = navdrawerItemsList.getChildAt(i);
                if (view instanceof NavDrawerItemKiosk) {
                    int navDrawerItemId = view.getId();
                    String customerPrefix = Provisional.getDefaultCustomerPrefix(navDrawerItemId);
                    String folderId = Provisional.getDefaultFolderId(navDrawerItemId);
                    if (!TextUtils.isEmpty(customerPrefix) && !TextUtils.isEmpty(folderId)) {
                        builder.append(customerPrefix).append("/").append(folderId).append(",");
                    }
                }
            }

            // Remove last comma
            if (builder.length() > 0) {
                // Drops the trailing comma left by the loop.
                builder.delete(builder.length() - 1, builder.length());
                return builder.toString();
            }
        }

        return "";
    }


    /**
     * Stores the titles, then, when a registration id exists, sends it in the background.
     */
    protected void savePushTitles() {
        ReaderPreferenceUtilities.putString("push_titles", buildPushTitles());
        final String registrationId = CloudMessagingUtilities.getRegistrationId();
        if (!TextUtils.isEmpty(registrationId)) {
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    CloudMessagingUtilities.sendRegistrationId(registrationId);
                    return null;
                }
            };
            // execute() uses AsyncTask's serial executor, unlike the other tasks here, which use
            // the thread pool.
            task.execute();
        }
    }
}
