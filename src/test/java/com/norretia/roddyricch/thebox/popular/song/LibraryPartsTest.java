/*
 * Checks small parts of the app on their own. It covers the screen's list dropping its adapter on
 * destroy and Glide picking up the app's module. It also covers ColumnGridLayoutManager's span
 * count on large and normal screens, TimeFormatter's switch to hours and Blinker's half-second
 * repeat. Only the first test goes through Host; the others build a plain activity or the object
 * itself.
 */
package com.norretia.roddyricch.thebox.popular.song;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {

    @Test
    public void theScreensListDropsItsAdapterWhenItLeavesTheWindow() {
        ActivityController<Audioplayer_1593993292_9440876062> screen = Host.launch();
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        assertNotNull(list.getAdapter());
        // Destroying the activity takes the list out of the window, which must clear its adapter.
        screen.pause().stop().destroy();
        assertNull(list.getAdapter());
    }

    /** A JPEG has no alpha: Glide 3's own default decodes it as RGB_565, the app's module as ARGB_8888. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void glideTakesUpTheAppsModule() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A tiny 8 x 8 bitmap, encoded as JPEG bytes for Glide to decode.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // A one-slot array, so the anonymous target can hand its result out.
        Bitmap[] decoded = new Bitmap[1];
        Glide.with(app).load(jpeg.toByteArray()).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                decoded[0] = bitmap;
            }
        });
        // Glide delivers its result through the main looper, so the loop idles it every 10 ms
        // until a bitmap arrives or 10 s pass.
        for (long end = System.currentTimeMillis() + 10000; decoded[0] == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(Bitmap.Config.ARGB_8888, decoded[0].getConfig());
    }

    /** The screen is 600 px wide, so a target of 2 columns means columns of 300 px. */
    @Test
    @Config(qualifiers = "w600dp-h960dp-large-mdpi")
    public void onALargeScreenTheColumnWidthNearestTheTargetWins() {
        // At mdpi the 1200 px list divided by 4 gives columns of exactly 300 px, the target; 3
        // gives 400 and 5 gives 240.
        assertEquals(4, spanCountOfListWide(1200)); // 2, 3, 4 columns come nearer; 5 is farther, so it stops
    }

    @Test
    @Config(qualifiers = "w600dp-h960dp-normal-mdpi")
    public void elsewhereTheGivenCountStays() {
        // On a normal-size screen the count passed to the constructor, 2, is kept whatever the
        // width.
        assertEquals(2, spanCountOfListWide(1200));
    }

    /** The list is attached before its first layout, so the count is set once it has been measured. */
    private static int spanCountOfListWide(int widthPx) {
        // A plain Activity, so nothing of the app's own screen affects the list.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(manager);
        FrameLayout root = new FrameLayout(activity);
        // At mdpi, px equal dp, so the width given here is also the width in dp; the height of 100
        // plays no part in the count.
        root.addView(list, new FrameLayout.LayoutParams(widthPx, 100));
        activity.setContentView(root);
        // The layout pass that measures the list and sets the span count runs on the main looper.
        shadowOf(getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    public void timesShowHoursOnlyFromAnHour() {
        // 3545000 ms is 59 min 5 s, under an hour, so no hours field; 3723000 ms is 1 h 2 min 3 s,
        // with minutes and seconds padded to two digits.
        assertEquals("59:05", TimeFormatter.formatTime(3545000));
        assertEquals("1:02:03", TimeFormatter.formatTime(3723000));
    }

    @Test
    public void blinkerRunsEveryHalfSecondUntilStopped() {
        int[] runs = {0};
        Blinker blinker = new Blinker(() -> runs[0]++);
        blinker.start();
        // idleFor moves the clock forward 1000 ms and runs every callback that falls due on the
        // way.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(3, runs[0]); // at 0, 500 and 1000 ms
        blinker.stop();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        // After stop, another second of clock brings no further runs.
        assertEquals(3, runs[0]);
    }
}
