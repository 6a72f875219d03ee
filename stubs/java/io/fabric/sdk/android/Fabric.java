package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Fabric: sets up the given kits for the application. The crash-report service behind
 * it can't be had here, so setting up only records which kits are in use.
 */
public class Fabric {
    private static final String TAG = "Fabric";

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i(TAG, "Kit set up: " + kit.getClass().getSimpleName());
        }
    }
}
