/*
 * Static helpers that turn theme attributes and colors into values the screens use. They resolve
 * an attribute to a color or resource id, read a theme's primary color, pick black or white for a
 * background, blend two colors and measure the screen. Each method stands alone and keeps no
 * state.
 */
package com.norretia.roddyricch.thebox.popular.song;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

public final class ScreenUtils {
    private ScreenUtils() {
    }

    public static int getAttributeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) return 0;
        // An attribute that points to a color resource is looked up through ContextCompat, and one
        // given inline as a color is read from value.data. An attribute the theme lacks gives 0,
        // which callers cannot tell from transparent black.
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    /** The resource the theme attribute points to, 0 when the theme has none. */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The colorPrimary of the given theme. */
    public static int getThemeColor(Context context, int themeResId) {
        // The TypedArray is recycled in the finally even if getColor throws. A theme with no
        // colorPrimary yields 0.
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[] {R.attr.colorPrimary});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** Black or white, whichever stands out more on the given color. */
    public static int getContrastColor(int color) {
        // Alpha is forced to 255 because calculateContrast requires an opaque background, so a
        // half-transparent red is judged as solid red.
        int opaque = ColorUtils.setAlphaComponent(color, 255);
        // A tie between the two contrasts goes to white.
        return ColorUtils.calculateContrast(Color.BLACK, opaque) > ColorUtils.calculateContrast(Color.WHITE, opaque)
                ? Color.BLACK : Color.WHITE;
    }

    /** The foreground blended halfway toward the background. */
    public static int getDimmedColor(int background, int foreground) {
        // Ratio 0.5 weighs both colors equally, so white over black gives each channel 127.
        return ColorUtils.blendARGB(foreground, background, 0.5f);
    }

    public static boolean isLargeScreen(Context context) {
        // screenLayout packs several fields, and the mask keeps only the size bits. The size
        // constants rise with size, so large and xlarge both pass.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The screen width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
