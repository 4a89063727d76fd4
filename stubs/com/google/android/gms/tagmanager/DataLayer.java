// Stand-in for com.google.android.gms.tagmanager.DataLayer (Google Play services Tag Manager, not served on Maven
// Central): keeps what is pushed, merged into one model, as the real data layer does; nothing is sent anywhere.
package com.google.android.gms.tagmanager;

import java.util.HashMap;
import java.util.Map;

public class DataLayer {

    public static final Object OBJECT_NOT_PRESENT = new Object();

    public static final String EVENT_KEY = "event";

    private final Map<String, Object> model = new HashMap<>();

    DataLayer() {
    }

    /**
     * @param objects keys and values, alternating
     * @return a mutable map of them
     */
    public static Map<String, Object> mapOf(final Object... objects) {
        if (objects.length % 2 != 0) {
            throw new IllegalArgumentException("odd number of arguments");
        }
        final Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < objects.length; i += 2) {
            map.put(String.valueOf(objects[i]), objects[i + 1]);
        }
        return map;
    }

    public synchronized void push(final Map<String, Object> update) {
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            if (entry.getValue() == OBJECT_NOT_PRESENT) {
                model.remove(entry.getKey());
            } else {
                // Values replace whole, where the real data layer merges nested maps and lists
                // into the old ones.
                model.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * @return the value the model holds under the key, or null
     */
    public synchronized Object get(final String key) {
        return model.get(key);
    }

    public void push(final String key, final Object value) {
        push(mapOf(key, value));
    }

    public void pushEvent(final String eventName, final Map<String, Object> update) {
        final Map<String, Object> event = new HashMap<>(update);
        event.put(EVENT_KEY, eventName);
        push(event);
    }

}
