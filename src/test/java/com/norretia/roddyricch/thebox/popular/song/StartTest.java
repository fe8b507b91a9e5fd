/*
 * Checks that the manifest's launcher intent names Audioplayer_1593993292_9440876062, and that the
 * screen built from that very intent fills the playlist and starts idle: titled The Box, "No
 * track", play shown and pause hidden. Host.setUp runs first because this test builds the activity
 * with Robolectric directly instead of through Host.launch.
 */
package com.norretia.roddyricch.thebox.popular.song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void theManifestsLauncherOpensTheScreen() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Audioplayer_1593993292_9440876062.class.getName(), launch.getComponent().getClassName());
        Host.setUp();
        Audioplayer_1593993292_9440876062 screen = Robolectric.buildActivity(Audioplayer_1593993292_9440876062.class, launch).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The null check covers the time before the adapter is set. Six rows are the four sample
        // titles plus the feed's two episodes, as ScreenPlaylistTest expects after a launch.
        assertTrue(Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6, 10000));
        assertEquals("The Box", screen.getSupportActionBar().getTitle());
        assertEquals("No track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }
}
