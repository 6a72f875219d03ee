package io.fabric.sdk.android;

/**
 * Stand-in for Fabric's Kit: the common type of the kits handed to Fabric.with. Crash reports go to
 * a service that can't be had here, so a kit does nothing beyond being set up.
 */
public abstract class Kit {
}
