/*
 * Opens the launcher screen once and reports what it shows instead of asserting anything. After
 * Host.launch it waits up to ten seconds for the list's adapter to hold items, then idles again.
 * It lays out the decor view at 720 x 1280 px, which is w360dp-h640dp at xhdpi's factor of 2. It
 * then prints the title, the rows, the track and the controls, and draws the view into a PNG.
 */
package com.norretia.roddyricch.thebox.popular.song;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (not a test): `mvn test -Dtest=Launcher`. Does the host's part (Host), launches the
 * launcher activity, waits for its playlist, prints what the screen shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        Audioplayer_1593993292_9440876062 screen = Host.launch().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The waitFor result is not checked, so a list that stays empty just prints no rows.
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 10000);
        // waitFor returns as soon as items exist; this idle lets the row binding and the track
        // info that follow them settle.
        Host.idle();
        View root = screen.getWindow().getDecorView();
        // No window performs layout here, so the decor view is measured and laid out by hand
        // before it is read or drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        System.out.println("Title: " + screen.getSupportActionBar().getTitle());
        // Only the rows the layout created as children are printed, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            TextView description = list.getChildAt(i).findViewById(R.id.description);
            System.out.println("Row " + i + ": " + title.getText() + " | " + description.getText());
        }
        System.out.println("Now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText()
                + "  " + ((TextView) screen.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) screen.findViewById(R.id.time_total)).getText());
        for (int id : new int[] {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat}) {
            View v = screen.findViewById(id);
            // Prints each control's resource entry name with its visibility.
            System.out.println("Control " + screen.getResources().getResourceEntryName(id) + (v.getVisibility() == View.VISIBLE ? " shown" : " hidden"));
        }
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode makes this draw real pixels into the bitmap.
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
