package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the Crashlytics NDK kit, which reports native crashes to a service that can't be had
 * here.
 */
public class CrashlyticsNdk extends Kit {
}
