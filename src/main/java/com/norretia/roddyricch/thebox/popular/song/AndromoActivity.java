/*
 * Base for the app's screens. onCreate sets up the network checker, lets the subclass build its
 * layout, and then shows the action bar's up arrow only when the subclass reports a reachable
 * parent and names at least one parent class. After creation, the toolbar colors are handed to the
 * subclass, and onDelayedAdLoad is queued on the window's decor view, so it runs later on the main
 * thread rather than inside onPostCreate. The up arrow only finishes the screen.
 */
package com.norretia.roddyricch.thebox.popular.song;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * hasTheme answers true only for the name "material", on API 21 or later, and only when the
     * context's theme resolves colorPrimary; every other name gives false.
     */
    public static class ThemeHelper {
        public boolean hasTheme(Context context, String name) {
            // Material themes (API 21+), and AppCompat's built on them, set the framework's colorPrimary.
            return "material".equals(name) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    && context.getTheme().resolveAttribute(android.R.attr.colorPrimary, new TypedValue(), true);
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract void onToolbarSwatchReady(int activeColor, int inactiveColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The checker gets the application context rather than the activity, and it is set up
        // before the subclass builds its layout.
        NetworkChecker.init(getApplicationContext());
        setContentView();
        // This is read after setContentView, because a toolbar the subclass installs there can
        // only become the support action bar at that point. Without one this is null and the up
        // arrow is skipped.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            String[] parents = getParentClassNamesArray();
            // A null or empty parent list hides the up arrow even when isParentReachable is true.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable() && parents != null && parents.length > 0);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // There is no palette, so the toolbar colors come from the theme (-1 = no palette color).
        onToolbarSwatchReady(-1, -1);
        getWindow().getDecorView().post(this::onDelayedAdLoad);
    }

    /** Runs once after the screen is up; the base has no ad of its own. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId); // AppCompat passes the title on to the action bar
    }

    /**
     * This is an overload that takes the inflater, not the framework callback, and its result is
     * whatever the superclass's one-argument method returns.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
        // The base has no menu items of its own, so addOwnItems adds nothing.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen, going back to whatever is below it on the back stack,
        // instead of starting a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
