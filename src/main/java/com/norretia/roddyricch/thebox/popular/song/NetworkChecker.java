/*
 * Answers connectivity and storage questions from a static application context set by init; until
 * init runs every check returns false.
 */
package com.norretia.roddyricch.thebox.popular.song;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network and storage checks for the cache. Holds the application context, given by init where
 * the program starts.
 */
public final class NetworkChecker {
    private static Context context;

    private NetworkChecker() {
    }

    public static void init(Context c) {
        // The application context outlives any activity passed in, so the static field holds
        // nothing shorter-lived.
        context = c.getApplicationContext();
    }

    public static boolean isConnected() {
        NetworkInfo info = manager() != null ? manager().getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** Caching goes to the app's own storage, online or not. */
    public static boolean isCachingAllowed() {
        return context != null && context.getCacheDir().canWrite();
    }

    /** Downloads start by themselves only on an unmetered network. */
    public static boolean isAutoDownloadAllowed() {
        // isConnected runs first, so manager() is known to be non-null when the metered check is
        // made.
        return isConnected() && !manager().isActiveNetworkMetered();
    }

    private static ConnectivityManager manager() {
        return context != null ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }
}
