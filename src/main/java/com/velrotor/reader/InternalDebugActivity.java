/*
 * Shows an internal diagnostics screen for the reader app. The package name, version and device id
 * are filled in at creation, while a fuller HTML report stays hidden until a secret fling sequence
 * is drawn on the overlay view. Overlay touches go to a GestureDetector whose listener records
 * fling directions in gestureHistory and counts single taps: eight flings in the right order call
 * showDebugInfo, and three confirmed taps start sendLogFiles. showDebugInfo builds the report
 * once, caches it in debugHtml and loads it into a WebView, and the button mails that same HTML as
 * text.
 */
package com.velrotor.reader;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.providers.AdProviderFactory;
import com.velrotor.reader.receivers.CloudMessagingUtilities;
import com.velrotor.reader.utilities.AdUtility;
import com.velrotor.reader.utilities.DebugPrefsUtil;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.User;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class InternalDebugActivity extends BaseActivity {
    private static final String TAG = InternalDebugActivity.class.getSimpleName();
    private Context context;
    /**
     * Confirmed single taps on the overlay since the last log send; reset to zero in onCreate and
     * each time it reaches three.
     */
    private int tapCount;

    /**
     * Set once the report has been shown, so onSaveInstanceState can ask the recreated activity to
     * show it again.
     */
    boolean infoShown = false;

    /**
     * Report HTML, built on the first showDebugInfo call and reused after that for both the
     * WebView and the mail button.
     */
    private String debugHtml;

    /**
     * Fling directions in the order they were recognized; cleared only when the secret sequence
     * matches.
     */
    List<Direction> gestureHistory = new ArrayList<Direction>();

    private GestureDetector gestureDetector;
    View.OnTouchListener touchListener;

    private enum Direction {
        Up, Down, Left, Right
    }

    /**
     * Feature labels filled by collectFeatures in onCreate and printed one per line by
     * getFeaturesHtml.
     */
    List<String>features = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internal_debug);
        context = Application.getAppContext();



        ((Button) findViewById(R.id.button)).setOnClickListener(new SecretEmailOnClickListener());
        gestureDetector = new GestureDetector(this, new MyGestureDetector());
        
        // Passes every overlay touch to the gesture detector and returns its result, so the
        // overlay keeps receiving the rest of a gesture only when the detector consumed the down
        // event.
        touchListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
            
        };

        ((TextView) findViewById(R.id.app_id)).setText(getPackageName());
        TextView version = (TextView) findViewById(R.id.version);
        String appVersionName = Application.getVersionName();
        int appVersionCode = Application.getVersionCode();
        String vltlVersion = "v2.16.09-1-g13cd188";
        version.setText(mResources.getString(R.string.preference_app_version_summary, appVersionName, appVersionCode, vltlVersion));
        ((TextView) findViewById(R.id.device_id)).setText(ReaderPreferenceUtilities.getString("preference_unique_id"));


        View internalOverlay = findViewById(R.id.internal_overlay);

        internalOverlay.setOnTouchListener(touchListener);

        // Features must be collected before the report can be shown below, because showDebugInfo
        // reads this list while building the HTML.
        collectFeatures();

        // Restores the report after recreation when the previous instance had it on screen; a
        // fresh start leaves it hidden.
        if(savedInstanceState != null && savedInstanceState.getBoolean("com.velrotor.reader.debug_show_info")){
            showDebugInfo();
        }

        tapCount = 0;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("com.velrotor.reader.debug_show_info",infoShown);
    }

    /**
     * Builds one labeled HTML row from a string resource: the resource entry name with underscores
     * turned into spaces and passed through StringHelper.capitalize becomes a bold label, followed
     * by the resource value on the next line. For an entry named main_prefix the label text starts
     * as main prefix. The context parameter is not read.
     */
    private String formatResourceRow(final Context context, final int id) {
        return String.format("<br/><b>%s:</b><br/>%s<br/>", StringHelper.capitalize(Application.getAppResources().getResourceEntryName(id).replaceAll("_", " ")), Application.getAppResources().getString(id));
    }

    private void showDebugInfo() {
        DebugPrefsUtil.enabled = true;
        infoShown = true;
        final View content = findViewById(R.id.content);
        content.setVisibility(View.VISIBLE);
        findViewById(R.id.internal_app_info).setVisibility(View.GONE);


        // When the debug preferences hold an analytics key other than DEFAULT, that raw key
        // replaces the labeled resource row in the report.
        final String googleAnalyticsId = formatResourceRow(context, R.string.google_analytics_property_id);
        final String currentGoogleAnalyticsId = DebugPrefsUtil.getAnalyticsKey();
        String analyticsIdToDisplay = googleAnalyticsId;
        if (!"DEFAULT".equals(currentGoogleAnalyticsId)) {
            analyticsIdToDisplay = currentGoogleAnalyticsId;
            L.debug(TAG, "Using GA id " + analyticsIdToDisplay);
        }

        final String deepLinkingHost = "http://test.deeplink.example/clh/index.php?";
        final String existingSchemeString = "prefix=" + Application.getAppResources().getString(R.string.scheme);
        final String packageNameForCurrentInstallation  = "packageId=" + Application.getAppContext().getPackageName();
        final String customerId = "customer=" + StringHelper.getMainPrefix();

        // Appends the prefix, packageId and customer parameters to the host, joined by ampersands.
        String deepLinkUrl = deepLinkingHost + existingSchemeString + "&" + packageNameForCurrentInstallation + "&" + customerId;

        // Only the first call builds the HTML, so values that change later, such as a new push
        // registration id, appear only after the activity is recreated.
        if (debugHtml == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("<!DOCTYPE HTML>");
            sb.append("<html>");
            sb.append("<body>");
            sb.append(formatResourceRow(context, R.string.app_name));
            sb.append("<br/><b>Generic version tag:</b><br/>");
            sb.append("v2.16.09-1-g13cd188");
            sb.append("<br/>");
            sb.append(analyticsIdToDisplay);

            sb.append(formatResourceRow(context, R.string.customer_prefix));
            sb.append(formatResourceRow(context, R.string.main_prefix));

            sb.append("<br/><br/><b>Ads URL:</b><br/>");
            sb.append(getAdsUrl());

            sb.append("<br/><br/><b>Available URL:</b><br/>");
            sb.append(StringHelper.getKioskUrl(getApplicationContext()));

            sb.append("<br/><br/><b>Authenticate URL:</b><br/>");
            sb.append(getAuthenticateUrl());
            sb.append("<br/><br/><b>Features:</b><br/>");
            sb.append(getFeaturesHtml());
            sb.append("<br/><br/><b>Push notification registration id:</b><br/>");
            sb.append(CloudMessagingUtilities.getRegistrationId());
            sb.append("<br/><br/><b>Device id:</b><br/>");
            sb.append(User.getDeviceId());
            sb.append("<br/><br/><b>Deep link examples:</b><br/>");
            sb.append("<a href=\"" +  deepLinkUrl + "\">Open deep-linking test page</a>");
            if (Application.isDebugMode()) {
                sb.append("<br/><br/><b>Heap space:</b><br/>");
                // Maximum heap in whole megabytes by two integer divisions; 268435456 bytes shows
                // as 256.
                sb.append(Runtime.getRuntime().maxMemory() / 1024 / 1024);
            }
            sb.append("</body>");
            sb.append("</html>");
            debugHtml = sb.toString();
        }
        WebView webView = (WebView) content.findViewById(R.id.webview);
        // The MIME type comes from a string resource and the charset name is UTF-8.
        webView.loadData(debugHtml, getResources().getString(R.string.text_html), org.apache.commons.io.Charsets.UTF_8.name());
    }

    private String getAdsUrl() {
        return AdUtility.getAdSource();
    }

    /**
     * Returns an empty string when no features were collected.
     */
    private String getFeaturesHtml() {
        StringBuilder sb = new StringBuilder();
        for(String feature : features) {
            sb.append(feature);
            sb.append("<br/>");
        }
        return sb.toString();
    }

    /**
     * The order of checks sets the order in the report. Most entries depend on boolean resources
     * or debug preferences, and two are always listed. With RSS enabled exactly one of Newsticker
     * or Live feed is added, chosen by whether kiosk RSS cards open their link.
     */
    private void collectFeatures() {
        if (DebugPrefsUtil.isArchiveEnabled()) {
            features.add("Archive");
        }
        if (DebugPrefsUtil.isArchiveSearchEnabled()) {
            features.add("Archive search");
        }
        features.add("Pictures in article view");
        if (Application.getAppResources().getBoolean(R.bool.enable_article_sharing)) {
            features.add("Email and Social Sharing");
        }
        features.add("Picture galleries in the article view");
        if (Application.getAppResources().getBoolean(R.bool.use_page_bar)) {
            features.add("Horizontal Page Overview");
        }
        if (Application.getAppResources().getBoolean(R.bool.use_bookmarks)) {
            features.add("Bookmarks");
        }
        if (Application.getAppResources().getBoolean(R.bool.show_enrichment_blinks)) {
            features.add("Clickable Ads");
        }
        if (Application.getAppResources().getBoolean(R.bool.auto_delete_enable)) {
            features.add("Auto delete");
        }
        if (Application.getAppResources().getBoolean(R.bool.auto_download_enable)) {
            features.add("Automatic download");
        }
        if (Application.getAppResources().getBoolean(R.bool.rss_enabled)) {
            if (Application.getAppResources().getBoolean(R.bool.rss_cards_in_kiosk_opens_link)) {
                features.add("Newsticker");
            } else {
                features.add("Live feed");
            }
        }

        if (Application.getAppResources().getBoolean(R.bool.use_cloud_messaging)) {
            features.add("Push Notifications");
        }

        if (Application.getAppResources().getBoolean(R.bool.region_picker)) {
            features.add("Region Picker");
        }

        if (Application.getAppResources().getBoolean(R.bool.rate_this_app_enabled)){
            features.add("Rate this app");
        }

        // Each provider lookup is tried on its own, so a ClassNotFoundException for one still lets
        // the other be checked; a missing class simply leaves its label out.
        try {
            if(AdProviderFactory.getCxenseProviderClass()!= null){
                features.add("Cxense SDK integration");
            }
        } catch (ClassNotFoundException ignored) {
        }

        try {
            if(AdProviderFactory.getAdtechProviderClass() != null){
                features.add("Adtech SDK integration");
            }
        } catch (ClassNotFoundException ignored) {
        }

    }

    private void sendLogFiles() {
        // getExternalFilesDir returns null when shared storage is unavailable, in which case
        // nothing is sent and no chooser appears.
        File logPath = Application.getAppContext().getExternalFilesDir(null);
        if (logPath != null) {
            File currentLog = new File(logPath.getAbsolutePath() + "/current.log");
            File previousLog = new File(logPath.getAbsolutePath() + "/previous.log");
            Intent sendIntent;
            sendIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
            sendIntent.setType("text/plain");

            sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
            sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mResources.getString(R.string.app_name) + " " + StringHelper.getMainPrefix() + " logs");
            ArrayList<Uri> uris = new ArrayList<Uri>();
            // Only log files that exist and are readable are attached, so the list may hold zero,
            // one or two URIs; the chooser opens either way.
            if (currentLog.exists() && currentLog.canRead()) {
                uris.add(Uri.fromFile(currentLog));
            }
            if (previousLog.exists() && previousLog.canRead()) {
                uris.add(Uri.fromFile(previousLog));
            }
            sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            startActivity(Intent.createChooser(sendIntent, "Send log files..."));
        }
    }

    /**
     * Get the url used to authenticate the device.
     * 
     * @return the authentication url.
     */
    public String getAuthenticateUrl() {
        // Fills the authenticate URL template positionally with twelve arguments: an empty string,
        // zero, seven more empty strings, the OS release, the literal android, and a final empty
        // string.
        return String.format(getResources().getString(R.string.url_authenticate), "", 0, "", "", "", "", "", "", "", Build.VERSION.RELEASE, "android", "");
    }

    /**
     * Mails the cached report: Html.fromHtml turns debugHtml into styled text for the message
     * body, and when no app can take the send intent a short toast is shown instead.
     */
    public class SecretEmailOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent sendIntent;
            sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType(getString(R.string.text_html));
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Debug data from " + mResources.getString(R.string.app_name));
            sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(debugHtml));
            try {
                startActivity(Intent.createChooser(sendIntent, "Send mail..."));
            } catch (android.content.ActivityNotFoundException ex) {
                Toast.makeText(InternalDebugActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true claims the down event, which the detector needs before it will report
            // the later fling or tap.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // The axis with the larger speed decides the direction, the displacement from e1
                // to e2 gives its sign, and the speed must exceed 500 pixels per second or the
                // fling is ignored. Example: velocityX -800 and velocityY 200 with e2 left of e1
                // records Left.
                if (Math.abs(velocityX) > Math.abs(velocityY)) {
                    if ((e1.getX() - e2.getX() > 0) && Math.abs(velocityX) > 500) {
                        gestureHistory.add(Direction.Left);
                    } else if ((e2.getX() - e1.getX() > 0) && Math.abs(velocityX) > 500) {
                        gestureHistory.add(Direction.Right);
                        // The sequence is checked only after a Right fling, which is enough
                        // because every matching sequence ends with Right.
                        checkSecretSequence();
                    }
                } else {
                    if ((e1.getY() - e2.getY() > 0) && Math.abs(velocityY) > 500) {
                        gestureHistory.add(Direction.Up);
                    } else if ((e2.getY() - e1.getY() > 0) && Math.abs(velocityY) > 500) {
                        gestureHistory.add(Direction.Down);
                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        // The last eight flings Up, Up, Down, Down, Left, Right, Left, Right reveal the debug info
        private void checkSecretSequence() {
            // Compares the last eight entries with Up, Up, Down, Down, Left, Right, Left, Right;
            // fewer than eight entries never match, and entries before the last eight are ignored.
            if(gestureHistory.size() > 7 &&
                    gestureHistory.get(gestureHistory.size()-8) == Direction.Up &&
                    gestureHistory.get(gestureHistory.size()-7) == Direction.Up &&
                    gestureHistory.get(gestureHistory.size()-6) == Direction.Down &&
                    gestureHistory.get(gestureHistory.size()-5) == Direction.Down &&
                    gestureHistory.get(gestureHistory.size()-4) == Direction.Left &&
                    gestureHistory.get(gestureHistory.size()-3) == Direction.Right &&
                    gestureHistory.get(gestureHistory.size()-2) == Direction.Left &&
                    gestureHistory.get(gestureHistory.size()-1) == Direction.Right
                    ) {
                // Clearing first means the same eight flings cannot trigger again; a new full
                // sequence is needed.
                gestureHistory.clear();
                showDebugInfo();
            }
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
            // Pre-increments the count so the toast reads 1, 2, then 3 click(s); the third tap
            // resets the count and sends the logs.
            Toast.makeText(InternalDebugActivity.this, ++tapCount + " click(s)", Toast.LENGTH_SHORT).show();
            if (tapCount >= 3) {
                tapCount = 0;
                sendLogFiles();
            }
            return true;
        }
    }
}
