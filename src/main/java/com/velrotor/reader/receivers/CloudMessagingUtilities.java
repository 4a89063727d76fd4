package com.velrotor.reader.receivers;

import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.image.Utils;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The registration of this install with the push service, and its registration with the server,
 * which sends the pushes for the titles in the "push_titles" preference.
 */
public class CloudMessagingUtilities {

    private static final String TAG = CloudMessagingUtilities.class.getSimpleName();

    private static final String KEY_REGISTRATION_ID = "push_registration_id";

    /**
     * The registration id, or "" until there is one: then, when the app uses cloud messaging, it
     * registers with the push service in the background and sends the new id to the server.
     */
    public static String getRegistrationId() {
        // The id is returned at once, so a caller gets "" on this call and the new id only on a
        // later one. While no id is stored, every call queues another registration. A failed
        // registration leaves it empty, so the next call tries again.
        final String registrationId = ReaderPreferenceUtilities.getString(KEY_REGISTRATION_ID, "");
        if (registrationId.isEmpty() && Application.getAppResources().getBoolean(R.bool.use_cloud_messaging)) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    register();
                }
            });
        }
        return registrationId;
    }

    /**
     * Several queued tasks may reach this point. The method is synchronized and checks the stored
     * id again, so only the first of them registers.
     */
    private static synchronized void register() {
        if (!ReaderPreferenceUtilities.getString(KEY_REGISTRATION_ID, "").isEmpty()) {
            return;
        }
        try {
            final String registrationId = GoogleCloudMessaging.getInstance(Application.getAppContext())
                    .register(Application.getAppResources().getString(R.string.push_sender_id));
            // The id is stored before it is sent. If the send fails, the id stays stored and
            // getRegistrationId does not register or send again.
            ReaderPreferenceUtilities.putString(KEY_REGISTRATION_ID, registrationId);
            sendRegistrationId(registrationId);
        } catch (IOException e) {
            L.error(TAG, "Push registration failed: " + e.getMessage(), e);
        }
    }

    /**
     * Sends the registration id with the push titles to the server; blocks, so it runs off the UI
     * thread.
     */
    public static void sendRegistrationId(final String registrationId) {
        // Empty when no titles are stored; the empty "titles" field is still sent.
        final String titles = ReaderPreferenceUtilities.getString("push_titles", "");
        final FormBody formBody = new FormBody.Builder()
                .add("vl_app_id", Application.getAppContext().getPackageName())
                .add("vl_app_version", Application.getVersionName())
                .add("vl_platform", "android")
                .add("token", registrationId)
                .add("titles", titles)
                .build();
        final Request request = new Request.Builder()
                .url(Application.getAppResources().getString(R.string.url_push_registration))
                .post(formBody)
                .build();
        Response response = null;
        try {
            response = URLHelper.executeRequest(request);
            L.debug(TAG, "Push registration sent for " + titles);
        } catch (IOException e) {
            L.error(TAG, "Push registration not sent: " + e.getMessage(), e);
        } finally {
            Utils.closeQuietly(response);
        }
    }
}
