/*
 * Provides a kiosk activity, built on the inherited phone kiosk screen, that can be launched from
 * another activity and shows a welcome dialog on creation. The dialog appears only when a default
 * shared preferences flag has not yet been cleared and the user helper also allows it. Its buttons
 * either start the inherited login flow or open an account web page in a viewer.
 */
package com.velrotor.areader.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.annotation.Keep;

import com.velrotor.reader.Application;
import com.velrotor.reader.ui.KioskPhoneActivity;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.User;

import com.velrotor.reader.R;

@Keep
public class NdcKioskActivity extends KioskPhoneActivity {

    private HelpDialogFragment startDialog;
    private static final String FIRST_START = "first_start";

    /**
     * Starts this activity with the caller's action and extras copied across; a null intent
     * launches it with neither, and an intent without extras carries only its action.
     */
    public static void start(Activity activity, Intent intent) {
        Intent newIntent = new Intent(activity, NdcKioskActivity.class);
        if (intent != null) {
            newIntent.setAction(intent.getAction());
            Bundle extras = intent.getExtras();
            if (extras != null) {
                newIntent.putExtras(extras);
            }
        }
        activity.startActivity(newIntent);
    }

    void ShowLoginHelpDialog() {
        //check if it is first start of the application
        Boolean showHelp = User.shouldShowLoginHelp();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // A missing flag counts as true, so on a fresh install the dialog depends only on the
        // helper's answer.
        if (prefs.getBoolean(FIRST_START, true) && showHelp) {
            // The helper is told the help was shown before the dialog is displayed, so it is
            // recorded even if the user never presses a button.
            User.onLoginHelpShown();
           
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.welcome_text)
                    .setPositiveButton(R.string.ndc_login, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            startLoginBuyActivity(null,0,"","");

                        }
                    })
                    .setNegativeButton(R.string.ndc_make_account, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The account page address is read from a string resource and handed
                            // to whatever app handles a view action for that URI.
                            Uri uri = Uri.parse(Application.getAppResources().getString(R.string.make_account_url));
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }

                    })
                    .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            builder.show();
        }
        // This runs whether or not the dialog appeared, so a later call never shows it again even
        // if the helper had said no the first time.
        prefs.edit().putBoolean(FIRST_START, false).apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.debug(NdcKioskActivity.class.getSimpleName(),"onCreate");
        // Runs after the superclass setup, so the dialog is built on an already initialised
        // activity.
        ShowLoginHelpDialog();
    }
}
