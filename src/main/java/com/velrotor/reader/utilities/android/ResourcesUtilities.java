package com.velrotor.reader.utilities.android;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

import com.velrotor.reader.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers to read values from the application's resources.
 */
public final class ResourcesUtilities {

    private ResourcesUtilities() {
    }

    /**
     * Reads a dimension resource. A unitless value (e.g. {@code <item type="dimen" format="float">0.6</item>}) is
     * returned as it is; a value with a unit is converted to pixels.
     *
     * @param id the dimen resource id
     * @return the value
     */
    public static float getDimension(final int id) {
        final Resources resources = Application.getAppResources();
        final TypedValue value = new TypedValue();
        // resolveRefs is true, so a dimen that refers to another resource is judged by the final
        // value's type.
        resources.getValue(id, value, true);
        // Resources.getDimension throws for a value that is not a dimension, so a float must be
        // read here.
        if (value.type == TypedValue.TYPE_FLOAT) {
            return value.getFloat();
        }
        // For example, 16dp on a screen of density 2.0 gives 32.0.
        return resources.getDimension(id);
    }

    /**
     * Formats a text for display as a sentence: its first letter in upper case.
     *
     * @param text the text, may be null
     * @return the formatted text
     */
    public static String formatString(final String text) {
        if (text == null || text.length() == 0) {
            return text;
        }
        // Only the first character changes, and no locale is given. For example, "hello world"
        // becomes "Hello world".
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /**
     * Reads an array resource of resource ids, e.g. {@code <item>@id/name</item>}.
     *
     * @param context the context whose resources hold the array
     * @param arrayId the array resource id
     * @return the ids, in the order of the array
     */
    public static List<Integer> getResourceIds(final Context context, final int arrayId) {
        final TypedArray array = context.getResources().obtainTypedArray(arrayId);
        final List<Integer> ids = new ArrayList<>(array.length());
        try {
            for (int i = 0; i < array.length(); i++) {
                // An item that is not a resource reference gives 0.
                ids.add(array.getResourceId(i, 0));
            }
        } finally {
            // The TypedArray must not be used after recycle, so the ids are copied into the list
            // first.
            array.recycle();
        }
        return ids;
    }
}
