// Stand-in for the ad network: it loads no ad and leaves the ad area empty.
package com.norretia.roddyricch.thebox.popular.song;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper {
    private AdHelper() {
    }

    public static void loadContentAd(Activity activity, LinearLayout layout) {
        if (layout != null) layout.setVisibility(View.GONE);
    }

    public static void reset() {
    }
}
