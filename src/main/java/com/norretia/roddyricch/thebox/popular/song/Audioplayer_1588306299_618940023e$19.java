/*
 * Failure path for a track-info request: it closes the progress dialog and shows a long toast with
 * the unable_to_get_track_info message in place of the info dialog.
 */
package com.norretia.roddyricch.thebox.popular.song;

import android.widget.Toast;

final class Audioplayer_1588306299_618940023e$19 implements Runnable {
    final Audioplayer_1593993292_9440876062 outer;

    Audioplayer_1588306299_618940023e$19(Audioplayer_1593993292_9440876062 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audioplayer_1593993292_9440876062.DIALOG_PROGRESS);
        // No fields are set and the track-info dialog is not shown.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
