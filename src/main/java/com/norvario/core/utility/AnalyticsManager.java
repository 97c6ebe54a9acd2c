/*
 * Every method writes one info line under the Analytics tag; the private constructor keeps the
 * class static-only.
 */
package com.norvario.core.utility;

import android.content.Context;
import android.util.Log;

/**
 * Records usage events in the device log; nothing is sent anywhere.
 */
public final class AnalyticsManager {
    private static final String TAG = "Analytics";

    private AnalyticsManager() {}

    public static void openApp(Context context, String version) {
        // Logs the app's package name with the version string the caller passes.
        Log.i(TAG, "open app " + context.getPackageName() + " " + version);
    }

    public static void openFeature(String name) {
        Log.i(TAG, "open feature " + name);
    }

    public static void openLang(String code) {
        Log.i(TAG, "open language " + code);
    }
}
