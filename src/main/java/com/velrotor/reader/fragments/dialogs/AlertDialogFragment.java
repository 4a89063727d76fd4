/*
 * Builds alert dialogs whose settings are carried in the fragment's argument Bundle, which the
 * framework keeps when it recreates the fragment. Three static factories fill that Bundle under
 * fixed keys, with text from resource IDs, literal strings or a mix of both. onCreateDialog reads
 * the keys back and applies only the entries that are present and not -1. Button clicks and
 * cancellation are passed to the hosting activity when it implements AlertDialog2Activity, each
 * carrying the caller's tag so one activity can tell several dialogs apart. The tag field is only
 * filled in onCreateDialog, so every callback relies on that method having run first.
 */
package com.velrotor.reader.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Creates and instantiates dialogs
 */
public class AlertDialogFragment extends DialogFragment {

    /**
     * Implemented by the hosting activity to receive dialog results; each method gets the tag
     * given to the factory. An activity that doesn't implement it gets no callbacks, and the
     * dialog still opens and closes normally.
     */
    public interface AlertDialog2Activity {
        public void onNegativeClicked(String dialogTag);

        public void onDialogCancelled(String dialogTag);

        public void onPositiveClicked(String dialogTag);
    }

    /**
     * Read from the arguments in onCreateDialog and passed to every callback; null until that
     * method runs.
     */
    private String dialogTag = null;

    /**
     * The framework recreates fragments through this public no-argument constructor, so all
     * configuration must go through the factories' arguments, not constructor parameters.
     */
    public AlertDialogFragment() {
        super();
    }

    /**
     * Shorthand for a cancelable dialog with a resource title, a literal message, no icon, no
     * positive button and only a negative button.
     */
    public static AlertDialogFragment createMixedDialog(String dialogTag, int titleId, String message, int negativeId) {
        return createMixedDialog(dialogTag,titleId,message,true,-1,-1,negativeId);
    }

    /**
     * Stores no message_id or literal title key, so onCreateDialog reads them as -1 and null and
     * uses only the resource title and the literal message.
     */
    public static AlertDialogFragment createMixedDialog(String dialogTag, int titleId, String message, boolean cancelable, int iconId, int positiveId, int negativeId) {

        AlertDialogFragment frag = new AlertDialogFragment();
        Bundle args = new Bundle();
        // These key strings must match the ones read in onCreateDialog exactly; a misspelt key is
        // not an error and simply reads back as the default.
        args.putString("com.velrotor.reader.dialog_tag", dialogTag);
        args.putInt("com.velrotor.reader.title_id", titleId);
        args.putString("com.velrotor.reader.message", message);
        args.putBoolean("com.velrotor.reader.cancelable", cancelable);
        args.putInt("com.velrotor.reader.icon_id", iconId);
        args.putInt("com.velrotor.reader.positive_id", positiveId);
        args.putInt("com.velrotor.reader.negative_id", negativeId);

        frag.setArguments(args);
        return frag;
    }

    /**
     * Shorthand: cancelable, no icon, no positive button, and title and message both taken from
     * resources.
     */
    public static AlertDialogFragment createResourceDialog(String dialogTag, int titleId,
                                                           int messageId, int negativeId) {
        return createResourceDialog(dialogTag, titleId, messageId, true, -1, -1, negativeId);
    }


        /**
         * Use to create a dialog from resource IDs
         *
         * @param dialogTag  Required to identify the DialogFragment in the activity callbacks.
         * @param titleId    Resource ID of the title string. Set -1 for no title string.
         * @param messageId  Resource ID of message string. Set -1 for no message string.
         * @param cancelable If this dialog is cancelable. A cancel is reported to the activity through
         *                   {@link com.velrotor.reader.fragments.dialogs.AlertDialogFragment.AlertDialog2Activity#onDialogCancelled(String)}.
         * @param iconId     Resource ID of the icon image. Set -1 for no icon.
         * @param positiveId Resource ID of the positive button string. Set -1 for no positive button. A click is reported
         *                   to the activity through {@link com.velrotor.reader.fragments.dialogs.AlertDialogFragment.AlertDialog2Activity#onPositiveClicked(String)}.
         * @param negativeId Resource ID of the negative button String. Set -1 for no negative button. A click is reported
         *                   to the activity through {@link com.velrotor.reader.fragments.dialogs.AlertDialogFragment.AlertDialog2Activity#onNegativeClicked(String)}.
         */
    public static AlertDialogFragment createResourceDialog(String dialogTag, int titleId,
                                                     int messageId, boolean cancelable,
                                                     int iconId, int positiveId, int negativeId) {

        AlertDialogFragment frag = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString("com.velrotor.reader.dialog_tag", dialogTag);
        args.putInt("com.velrotor.reader.title_id", titleId);
        // The only factory that stores message_id; the literal text keys are left absent so they
        // read back as null.
        args.putInt("com.velrotor.reader.message_id", messageId);
        args.putBoolean("com.velrotor.reader.cancelable", cancelable);
        args.putInt("com.velrotor.reader.icon_id", iconId);
        args.putInt("com.velrotor.reader.positive_id", positiveId);
        args.putInt("com.velrotor.reader.negative_id", negativeId);

        frag.setArguments(args);
        return frag;
    }

    /**
     * Title and message are literal strings, while the icon and buttons are still resource IDs; a
     * null title or message means none is shown, since onCreateDialog skips nulls.
     */
    public static AlertDialogFragment createTextDialog(String dialogTag, String title,
                                                       String message, boolean cancelable, int iconId,
                                                       int positiveId, int negativeId) {

        AlertDialogFragment frag = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString("com.velrotor.reader.dialog_tag", dialogTag);
        args.putString("com.velrotor.reader.title", title);
        args.putString("com.velrotor.reader.message", message);
        args.putBoolean("com.velrotor.reader.cancelable", cancelable);
        args.putInt("com.velrotor.reader.icon_id", iconId);
        args.putInt("com.velrotor.reader.positive_id", positiveId);
        args.putInt("com.velrotor.reader.negative_id", negativeId);

        frag.setArguments(args);
        return frag;
    }

    /**
     * Called when the user cancels a cancelable dialog. Button clicks dismiss rather than cancel,
     * so each outcome reaches the activity through exactly one callback.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Also false when the fragment is detached and getActivity() is null, so no callback is
        // made then.
        if (getActivity() instanceof AlertDialog2Activity) {
            ((AlertDialog2Activity) getActivity()).onDialogCancelled(dialogTag);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Requires arguments set by one of the factories; a fragment made with the bare
        // constructor has no arguments, and this call fails.
        dialogTag = getArguments().getString("com.velrotor.reader.dialog_tag");
        // Only checked when Java assertions are enabled at runtime.
        assert (dialogTag != null && dialogTag.length() != 0);

        // Absent keys fall back to -1, the same value the factories use for "none". For example, a
        // createTextDialog fragment has no title_id key, so titleId is -1 and only the literal
        // title is set.
        int titleId = getArguments().getInt("com.velrotor.reader.title_id",-1);
        int messageId = getArguments().getInt("com.velrotor.reader.message_id",-1);
        String title = getArguments().getString("com.velrotor.reader.title");
        String message = getArguments().getString("com.velrotor.reader.message");
        int iconId = getArguments().getInt("com.velrotor.reader.icon_id",-1);
        int positiveId = getArguments().getInt("com.velrotor.reader.positive_id",-1);
        int negativeId = getArguments().getInt("com.velrotor.reader.negative_id",-1);
        // Defaults to cancelable when the key is missing.
        boolean cancelable = getArguments().getBoolean("com.velrotor.reader.cancelable",true);


        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
                .setCancelable(cancelable);

        // If both a resource title and a literal title were present, the literal one set
        // afterwards would win; no factory stores both, and the same holds for the message.
        if (titleId != -1) {
            dialog.setTitle(titleId);
        }
        if (title != null) {
            dialog.setTitle(title);
        }

        if (messageId != -1) {
            dialog.setMessage(messageId);
        }
        if (message != null) {
            dialog.setMessage(message);
        }

        if (iconId != -1) {
            dialog.setIcon(iconId);
        }
        // Each button is added only when its ID is given; a dialog with neither button can be
        // closed only by cancelling.
        if (positiveId != -1) {

            dialog.setPositiveButton(positiveId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (getActivity() instanceof AlertDialog2Activity) {
                        ((AlertDialog2Activity) getActivity()).onPositiveClicked(dialogTag);
                    }
                    // The callback runs first, so the activity handles the click while the
                    // fragment is still attached.
                    dismiss();
                }
            });
        }

        if (negativeId != -1) {
            dialog.setNegativeButton(negativeId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (getActivity() instanceof AlertDialog2Activity) {
                        ((AlertDialog2Activity) getActivity()).onNegativeClicked(dialogTag);
                    }
                    dismiss();
                }
            });
        }

        return dialog.create();
    }
}
