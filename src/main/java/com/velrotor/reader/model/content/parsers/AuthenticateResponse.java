/*
 * Holds the parsed authentication reply. The constructor reads the whole stream as one JSON
 * object, takes error, message and reason from the top level and asset URLs from the nested urls
 * object, then passes user_data on to User. Every field stays null when its key is absent. A
 * malformed reply instead sets error to a resource string, so isSuccess turns false.
 * getBackdropWebpUrl picks between two WebP backdrop sizes according to what the screen supports.
 */
package com.velrotor.reader.model.content.parsers;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.utilities.User;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticateResponse implements Serializable {

    private static final String TAG = AuthenticateResponse.class.getSimpleName();

    private String teaserUrl = null;  
    private String backdropUrl = null;
    private String backdrop1024WebpUrl = null;
    private String backdrop2048WebpUrl = null;
    private String vectorUrl = null;
    private String archiveUrl = null;
    private String error = null;
    private String message = null;
    private String reason = null;

    public AuthenticateResponse(InputStream inputStream) throws IOException {
        final String data = StreamHandling.readStreamToString(inputStream);
        try {
            JSONObject json = new JSONObject(data);
            L.debug(TAG, "Auth response: " + json.toString());
            error = json.optString("error", null);
            message = json.optString("message", null);
            reason = json.optString("reason", null);
            JSONObject jsonUrls = json.optJSONObject("urls");
            if (jsonUrls != null) {
                teaserUrl = jsonUrls.optString("teaser", null);
                backdropUrl = jsonUrls.optString("backdrop", null);
                backdrop1024WebpUrl = jsonUrls.optString("backdrop_1024webp", null);
                backdrop2048WebpUrl = jsonUrls.optString("backdrop_2048webp", null);
                vectorUrl = jsonUrls.optString("vector", null);
                archiveUrl = jsonUrls.optString("archive", null);
            }
            JSONObject jsonUserData = json.optJSONObject("user_data");
            if (jsonUserData != null) {
                // access_type overrides the top-level reason when user_data is present: reason "x"
                // with access_type "y" gives "y", and without access_type the top-level value is
                // kept.
                reason = jsonUserData.optString("access_type", reason);
            }
            // Called whether or not user_data exists; with the key absent the argument is null.
            User.setUserData(jsonUserData);
        } catch (JSONException e) {
            L.error(TAG, "JSONException: " + e.getMessage(), e);
            L.error(TAG, "JSON data was : " + data);
            // A non-null error is what makes isSuccess report failure for an unreadable reply.
            error = Application.getAppResources().getString(R.string.error_parsing_xml_data);
        }        
    }

    /**
     * Builds a response from given values without parsing anything; every URL field stays null.
     */
    public AuthenticateResponse(String error, String message, String reason) 
    {
        this.error = error;
        this.message = message;
        this.reason = reason;        
    }
    
    /**
     * Success only means no error key was present and the reply could be read.
     */
    public boolean isSuccess() {
        return error == null;
    }

    public final String getTeaserUrl() {
        return teaserUrl;
    }

    public final String getBackdropUrl() {
        return backdropUrl;
    }

    /**
     * Returns the 2048 URL only when WebP and large WebP are both supported and that URL exists,
     * otherwise the 1024 URL if present, and null when WebP is unsupported. With only
     * backdrop_1024webp in the reply and large WebP supported, the 1024 URL is returned.
     */
    public final String getBackdropWebpUrl() {

        String returnUrl = null;

        if(Screen.isWebpSupported()) {
            if(backdrop2048WebpUrl != null && Screen.isLargeWebpSupported()) {
                returnUrl = backdrop2048WebpUrl;
            } else if (backdrop1024WebpUrl != null) {
                returnUrl = backdrop1024WebpUrl;
            }
        }

        return returnUrl;
    }

    public final String getVectorUrl() {
        return vectorUrl;
    }

    public final String getArchiveUrl() {
        return archiveUrl;
    }

    public final String getError() {
        return error;
    }

    public final String getMessage() {
        return message;
    }

    public String getReason() {
        return reason;
    }

}
