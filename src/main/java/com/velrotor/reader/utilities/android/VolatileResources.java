/*
 * Lets the app override boolean, integer and string resource values at runtime. Each getter looks
 * up the resource's entry name in a shared map and returns the override when its type matches,
 * otherwise the value from the base resources.
 */
package com.velrotor.reader.utilities.android;

import android.content.Context;
import android.content.res.Resources;

import java.util.HashMap;
import java.util.Map;

/**
 * Resources whose boolean, integer and string values can be overridden at runtime by their entry name.
 */
public class VolatileResources extends Resources {

    /**
     * Static, so an override put through one instance is seen by every instance; keys are entry
     * names only, so one name covers all resource types.
     */
    private static final Map<String, Object> values = new HashMap<>();

    @SuppressWarnings("deprecation")
    public VolatileResources(final Context context, final Resources base) {
        super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
    }

    public void putValue(final String key, final boolean value) {
        values.put(key, value);
    }

    public void putValue(final String key, final int value) {
        values.put(key, value);
    }

    public void putValue(final String key, final String value) {
        values.put(key, value);
    }

    private Object getValue(final int id) {
        // With no overrides the entry name is never looked up.
        return values.isEmpty() ? null : values.get(getResourceEntryName(id));
    }

    @Override
    public boolean getBoolean(final int id) throws NotFoundException {
        final Object value = getValue(id);
        // Only a Boolean override counts; an Integer or String stored under the same name falls
        // back to the real value.
        return value instanceof Boolean ? (Boolean) value : super.getBoolean(id);
    }

    @Override
    public int getInteger(final int id) throws NotFoundException {
        final Object value = getValue(id);
        return value instanceof Integer ? (Integer) value : super.getInteger(id);
    }

    @Override
    public String getString(final int id) throws NotFoundException {
        final Object value = getValue(id);
        return value instanceof String ? (String) value : super.getString(id);
    }
}
