/*
 * Static lookups of app-wide display data: a fixed theme index, and the app's label read from the
 * package manager, which callers get by passing that index back.
 */
package com.norretia.roddyricch.thebox.popular.song;

import android.content.Context;

public final class AppInfo {
    private AppInfo() {
    }

    /** The app has a single theme, index 0. */
    public static int getThemeIndex(Context context) {
        return 0;
    }

    /** The app's label; with one theme every index has the same title. */
    public static String getAppTitle(Context context, int themeIndex) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
