/*
 * Builds a plain alert dialog whose message and three buttons come from string resources. All
 * three click handlers are empty, so pressing any button only closes the dialog through the alert
 * dialog's default dismissal.
 */
package com.velrotor.areader.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;

import com.velrotor.reader.R;

public class HelpDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The message reuses the same string resource as the positive button label, so both show
        // identical text.
        builder.setMessage(R.string.ndc_login)
                .setPositiveButton(R.string.ndc_login, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setNeutralButton(R.string.ndc_make_account, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }

                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
