/*
 * Builds a debug preferences screen: the activity hosts a preference fragment that loads the debug
 * preference XML and, on debug, developer or test builds, enables every leaf preference in it. The
 * fragment then attaches click listeners that delete this device's purchases on the server, ask
 * the server to send test push messages, or write key/value pairs into the app's resources at
 * runtime. Network calls run on plain background threads, and results come back to the main thread
 * through a Handler or a runOnUiThread post. While the fragment exists it is registered for
 * shared-preference changes and reacts by key, resetting caches, alarms, providers and stored
 * counters.
 */
package com.velrotor.reader;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.velrotor.reader.activityhelper.ArticleDataHolder;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.AuthenticationFactory;
import com.velrotor.reader.providers.AdProviderFactory;
import com.velrotor.reader.receivers.AutoDownloadReceiver;
import com.velrotor.reader.receivers.CloudMessagingUtilities;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.DebugPrefsUtil;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.android.VolatileResources;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.network.OkHttpClientFactory;
import com.velrotor.reader.utilities.network.RemoveTemplatePackageTask;
import com.velrotor.reader.utilities.statistic.GoogleTagManagerTracker;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class DebugSettingsActivity extends BaseActivity {

    /**
     * Tag for every log call in this file, including the nested static classes that have no outer
     * instance.
     */
    private static final String logTag = DebugSettingsActivity.class.getSimpleName();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super.onBackPressed so the exit uses the right-slide animations instead of the
        // default transition.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_debug_settings);
        // The toolbar's navigation click is routed to onBackPressed below, so the up arrow behaves
        // and animates like the back key.
        Toolbar toolbar = getActionBarToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.debug);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores the existing one, and adding again would put a second copy in the container.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new DebugSettingsFragment())
                    .commit();
        }
    }

    /**
     * Click listener that asks the server to delete purchases for the stored unique id and shows
     * the counts it reports in a dialog.
     */
    public static class DeletePurchases implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            final Context context = preference.getContext();

            // Created on the clicking (main) thread so the later post runs the dialog code there,
            // while the blocking request runs on the new thread.
            final Handler handler = new Handler();

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    String uniqueId = ReaderPreferenceUtilities.getString("preference_unique_id");
                    // A null result means the request or parsing failed and was already logged;
                    // then no dialog appears.
                    final JSONArray jsonArray = deletePurchases(uniqueId);
                    if (jsonArray != null) {
                        try {
                            // Expects at least three objects in fixed order: history count at
                            // index 0, item count at 1, log count at 2. A shorter array or a
                            // missing key throws JSONException, which is only logged. For example
                            // [{"market_purchase_history":2},{"market_purchase_item":5},{"market_purchase_log":1}]
                            // yields 2, 5 and 1.
                            final int historyCount = jsonArray.getJSONObject(0).getInt(historyKey);
                            final int itemCount = jsonArray.getJSONObject(1).getInt(itemKey);
                            final int logCount = jsonArray.getJSONObject(2).getInt(logKey);

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder
                                            .setTitle("Response from server")
                                            .setMessage("Purchase history:" + historyCount + "\nPurchase item: " + itemCount + "\nPurchase log: "+ logCount)
                                            .setIcon(R.drawable.ic_error_24dp)
                                            .setCancelable(false)
                                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            });
                                    AlertDialog alertDialog = builder.create();
                                    alertDialog.show();
                                }
                            });

                        } catch (JSONException e) {
                            L.error(logTag, "JSONException: " + e.getMessage(), e);
                        }
                    }
                }
            });
            thread.start();
            // Returning true marks the click as handled at once; the dialog shows later, when the
            // thread finishes.
            return true;
        }

        /**
         * Sends a blocking GET to the delete-purchase URL, with the token put into the resource's
         * format string, and returns the parsed array. Returns null on a non-success status, I/O
         * failure, malformed JSON or IllegalStateException. It blocks, so it must run off the main
         * thread.
         */
        private JSONArray deletePurchases(String token) {
            Resources resources = Application.getAppResources();
            String url = String.format(resources.getString(R.string.url_delete_purchase), token);
            OkHttpClient client = OkHttpClientFactory.getClient();

            final Request request = new Request.Builder().url(url).build();

            Response response = null;

            try {
                response = client.newCall(request).execute();

                // A non-success status is turned into an IOException so it goes through the same
                // logging path as network failures.
                if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);

                String jsonData = response.body().string();
                JSONArray Jarray = new JSONArray(jsonData);

                return Jarray;
            } catch (IOException e) {
                L.error(logTag, "IOException: " + e.getMessage(), e);
            } catch (JSONException e) {
                L.error(logTag, "JSONException: " + e.getMessage(), e);
            } catch (IllegalStateException e) {
                L.error(logTag, "IllegalStateException: " + e.getMessage(), e);
            } finally {
                // The finally block hands the response to closeQuietly on every path, including
                // the successful return.
                Utils.closeQuietly(response);
            }

            return null;
        }

        /**
         * Keys read from the three objects of the delete-purchase response, in index order 0, 1,
         * 2.
         */
        public final String historyKey = "market_purchase_history";
        public final String itemKey = "market_purchase_item";
        public final String logKey = "market_purchase_log";
    }


    /**
     * Click listener that posts a form to the test-push endpoint, asking the server to push this
     * listener's message and URL to this device's registration token.
     */
    public static class SendTestPushMessage implements Preference.OnPreferenceClickListener {

        /**
         * Both fields are fixed at construction; the plain-text preference passes an empty url.
         */
        String url, message;

        public SendTestPushMessage(String url, String message) {
            this.url = url;
            this.message = message;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {

            final Context context = preference.getContext();

            // The handler waits 500 ms before starting a background thread that performs the POST;
            // the toast below is shown at once, before the request begins.
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                public void run() {
                    Thread thread = new Thread(new Runnable() {
                        public void run() {
                            Resources resources = Application.getAppResources();
                            OkHttpClient client = OkHttpClientFactory.getClient();

                            final String urlPushTest = resources.getString(R.string.url_send_test_push);

                            // The form carries the package name as app id, the version name, the
                            // platform, the cloud messaging registration id as the target token,
                            // plus this listener's message and url.
                            FormBody formBody = new FormBody.Builder()
                                    .add("vl_app_id", Application.getAppContext().getPackageName())
                                    .add("vl_app_version", Application.getVersionName())
                                    .add("vl_platform", "android")
                                    .add("token", CloudMessagingUtilities.getRegistrationId())
                                    .add("message", message)
                                    .add("url", url)
                                    .build();

                            final Request request = new Request.Builder()
                                    .url(urlPushTest)
                                    .post(formBody)
                                    .build();

                            Response response = null;
                            try {
                                // The status code is not checked; the body is only written to the
                                // debug log, so a server-side refusal shows up nowhere else.
                                response = client.newCall(request).execute();

                                final String jsonData = response.body().string();
                                L.debug(logTag, "Push response: " + jsonData);

                            } catch (IOException e) {
                                // On failure the endpoint URL is logged first, then the exception
                                // with its stack trace.
                                L.error(logTag, context.getString(R.string.log_debug_url, urlPushTest));
                                L.error(logTag, "IOException: " + e.getMessage(), e);
                            } finally {
                                Utils.closeQuietly(response);
                            }
                        }
                    });

                    thread.start();
                }
            };
            final int delay = 500;
            handler.postDelayed(runnable, delay);
            Toast.makeText(context, "Trying to send a push message", Toast.LENGTH_LONG).show();
            return true;
        }
    }

    /**
     * Preference fragment shown by the activity; it owns the listener setup and reacts to changed
     * debug preferences until onDestroy.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class DebugSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

        private void setUpDeletePurchase() {
            Preference delete_purchase = findPreference("delete_purchase");
            delete_purchase.setOnPreferenceClickListener(new DeletePurchases());
        }

        private void setUpAddSetting() {
            Preference add_setting = findPreference("add_setting");
            add_setting.setOnPreferenceClickListener(new AddSetting());
        }

        /**
         * Inner listener that shows a key/value dialog and, on OK, writes the pair into the app's
         * resources while the app runs.
         */
        private class AddSetting implements Preference.OnPreferenceClickListener {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                final Context context = preference.getContext();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                LayoutInflater inflater = LayoutInflater.from(context);
                final View dialog_settings = inflater.inflate(R.layout.add_setting, null);
                final EditText key_editText = (EditText)dialog_settings.findViewById(R.id.add_setting_key);
                final EditText value_editText = (EditText)dialog_settings.findViewById(R.id.add_setting_value);

                builder
                        .setTitle("Add a configuration to the running app")
                        .setView(dialog_settings)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Both fields must be non-empty; otherwise OK just closes
                                        // the dialog, saving nothing and showing no toast.
                                        if (key_editText.getText().toString().length()>0 && value_editText.getText().toString().length()>0) {
                                            putSetting(key_editText.getText().toString(), value_editText.getText().toString());
                                            Toast.makeText(Application.getAppContext(), "Key and value saved", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // intentionally left blank
                            }
                        });
                builder.create().show();
                return true;
            }

            /**
             * Stores val under key with an inferred type: exactly "true" or "false" becomes a
             * boolean, text that Integer.parseInt accepts becomes an int, anything else stays a
             * string. For example "42" gives 42, "True" stays the string "True" because the match
             * is case-sensitive, and "4.2" stays a string. The cast requires the app resources to
             * be VolatileResources.
             */
            public void putSetting(final String key, final String val) {
                VolatileResources r = (VolatileResources)Application.getAppResources();
                if ("true".equals(val) || "false".equals(val)) {
                    r.putValue(key, "true".equals(val));
                } else {
                    try {
                        r.putValue(key, Integer.parseInt(val));
                    } catch(NumberFormatException e) {
                        r.putValue(key, val);
                    }
                }
            }
        }


        /**
         * If the cloud messaging flag is off, the whole push category is disabled and no listeners
         * are attached; otherwise each of the three push preferences gets its own
         * SendTestPushMessage.
         */
        private void setUpPushTestMessages() {
            PreferenceCategory pushTestPreferenceCategory = (PreferenceCategory) findPreference("push_category_debug");
            if (!Application.getAppResources().getBoolean(R.bool.use_cloud_messaging)) {
                pushTestPreferenceCategory.setEnabled(false);
            } else {
                Preference plain_text_push = findPreference("send_plain_text_push");
                plain_text_push.setOnPreferenceClickListener( new SendTestPushMessage(
                                "", "Testing \u00dcbercool bl\u00e5b\u00e6rgr\u00f8d!"));

                Preference http_link_push = findPreference("send_http_link_push");
                http_link_push.setOnPreferenceClickListener(new SendTestPushMessage(
                        "http://www.reader.example", "Click here to open reader.example in a browser"));

                Preference deep_link_push = findPreference("send_deep_link_push");
                // Deep link in Android intent-URI form, built from the app's scheme resource and
                // package name, carrying the string extras argument=open and page=1.
                String deepLinkUrl = "intent://reader/#Intent;scheme=" + Application.getAppResources().getString(R.string.scheme) +
                        ";package=" + Application.getAppContext().getPackageName() + ";S.argument=open;S.page=1;end";
                String message = "Click here to open the latest catalog from " + StringHelper.getStartEditionName() + " on page 1";
                deep_link_push.setOnPreferenceClickListener(new SendTestPushMessage(deepLinkUrl, message));

            }
        }

        /**
         * True when any one of the debug, developer or test build flags is set.
         */
        private boolean isDebugMode() {
            return Application.isDebugBuild() || Application.isDeveloperMode() || Application.isTestBuild();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The preferences must be inflated before the setup methods below call findPreference,
            // since they use the found preferences without null checks.
            addPreferencesFromResource(R.xml.preferences_debug);

            if (isDebugMode()) {
                // Enables every leaf, overriding disabled states from the XML. It runs before
                // setUpPushTestMessages, so disabling the push category there is not undone.
                enablePreferenceTree(getPreferenceScreen());
            }

            setUpPushTestMessages();
            setUpDeletePurchase();
            setUpAddSetting();

            // Paired with the unregistration in onDestroy; until then onSharedPreferenceChanged
            // runs for each changed key.
            DebugPrefsUtil.registerPreferenceListener(getActivity(), this);
        }

        @Override
        public void onDestroy() {
            DebugPrefsUtil.unregisterPreferenceListener(getActivity(), this);
            super.onDestroy();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // The key need not belong to this screen, so pref may be null; instanceof is false for
            // null, and the summary update is skipped.
            Preference pref = findPreference(key);

            if (pref instanceof ListPreference) {
                ListPreference listPref = (ListPreference) pref;
                // A list preference's summary shows the label of its selected entry rather than
                // the stored value.
                pref.setSummary(listPref.getEntry());
            }
            if (key.equals("language")) {
                Application.applyLanguage(Application.getAppResources());
            }
            if (key.equals("auto_download_frenzy")) {
                // The current alarm is cancelled before a new AutoDownloadReceiver is constructed
                // with the activity.
                AutoDownloadReceiver.cancelAlarm(getActivity());
                new AutoDownloadReceiver(getActivity());
            }
            // Switching the dynamic stage clears the article cache and starts one removal task per
            // catalog returned when getCatalogs is called with null arguments.
            if (key.equals("dynamic_stage_enabled")) {
                ArticleDataHolder articleDataHolder = ArticleDataHolder.getInstance();
                articleDataHolder.clearCache();

                List<Catalog> catalogs = DatabaseHelper.getInstance().getCatalogs(null, null, null);

                for (Catalog catalog : catalogs) {
                    new RemoveTemplatePackageTask(catalog.getCustomer(), catalog.getFolderId()).execute();
                }

                Toast.makeText(Application.getAppContext(), "Deleting all template packages. Please wait!", Toast.LENGTH_SHORT).show();

                // The "Done deleting!" toast is posted back to the UI thread from a background
                // runnable, independently of the removal tasks started above.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Application.getAppContext(), "Done deleting!", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });


            }

            // For each selected provider name, reflection looks up the provider class and its
            // expected constructor. Any exception, such as a missing class or constructor, is only
            // logged and shown as a toast; the preference value is kept.
            if (key.equals("ad_provider")) {
                if (DebugPrefsUtil.isAdProviderMatch(Application.getAppContext(), "ADTECH")) {
                    // Make sure that plugin is in the classpath
                    try {
                        AdProviderFactory.getAdtechProviderClass().getDeclaredConstructor(Context.class, Catalog.class);
                    } catch (Exception e) {
                        L.debug(logTag, "No AdtechAdProvider");
                        Toast.makeText(Application.getAppContext(), "Adtech module not in this app", Toast.LENGTH_SHORT).show();
                    }
                }
                if (DebugPrefsUtil.isAdProviderMatch(Application.getAppContext(), "CXENSE")) {
                    // Make sure that plugin is in the classpath
                    try {
                        AdProviderFactory.getCxenseProviderClass().getDeclaredConstructor(Context.class);
                    } catch (Exception e) {
                        L.debug(logTag, "No CxenseAdProvider");
                        Toast.makeText(Application.getAppContext(), "Cxense module not in this app", Toast.LENGTH_SHORT).show();
                    }
                }
                if (DebugPrefsUtil.isAdProviderMatch(Application.getAppContext(), "DFP")) {
                    // Make sure that plugin is in the classpath
                    try {
                        AdProviderFactory.getDfpProviderClass().getDeclaredConstructor(Context.class, Catalog.class);
                    } catch (Exception e) {
                        L.debug(logTag, "No DfpAdProvider");
                        Toast.makeText(Application.getAppContext(), "DFP module not in this app", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            if (key.equals("authentication_provider")) {
                // The authentication factory singleton is reset whenever the authentication
                // provider preference changes.
                AuthenticationFactory.getInstance().reset();
            }

            // Reset rate this app settings
            if (key.equals("rate_this_app_days_until") || key.equals("rate_this_app_launches_until")) {
                // Changing either rate-prompt threshold clears the opt-out flag, first-launch date
                // and launch count in the "app_rater" file, so counting starts again under the new
                // values; apply writes asynchronously.
                SharedPreferences prefs = Application.getAppContext().getSharedPreferences("app_rater", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("do_not_show_again");
                editor.remove("date_first_launch");
                editor.remove("launch_count");
                editor.apply();
            }

            // Resend analytics settings
            if (key.equals("analytics_key")) {
                // Only trackers of the tag-manager tracker type resend their client configuration;
                // other trackers are left alone.
                List<AbstractTracker> trackers = TrackingUtilities.getInstance().getTrackers();
                for (AbstractTracker tracker : trackers) {
                    if (tracker instanceof GoogleTagManagerTracker) {
                        ((GoogleTagManagerTracker)tracker).resendClientConfiguration();
                    }
                }
            }
        }

        /**
         * Depth-first walk: categories and screens are descended into but not enabled themselves,
         * and any other preference is enabled. Other PreferenceGroup subclasses count as leaves
         * here.
         */
        private void enablePreferenceTree(Preference pref) {
            if ((pref instanceof PreferenceCategory) || (pref instanceof PreferenceScreen)) {
                PreferenceGroup tree = (PreferenceGroup) pref;
                for (int i = 0; i < tree.getPreferenceCount(); i++) {
                    enablePreferenceTree(tree.getPreference(i));
                }
            } else {
                pref.setEnabled(true);
            }
        }

    }

}
