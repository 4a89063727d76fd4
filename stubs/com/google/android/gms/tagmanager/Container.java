// Stand-in for com.google.android.gms.tagmanager.Container (Google Play services Tag Manager, not served on Maven
// Central): keeps the function-call macro callbacks registered by name.
package com.google.android.gms.tagmanager;

import java.util.HashMap;
import java.util.Map;

public class Container {

    public interface FunctionCallMacroCallback {
        Object getValue(String functionName, Map<String, Object> parameters);
    }

    private final Map<String, FunctionCallMacroCallback> macroCallbacks = new HashMap<>();

    public void registerFunctionCallMacroCallback(final String customMacroName, final FunctionCallMacroCallback callback) {
        macroCallbacks.put(customMacroName, callback);
    }
}
