package com.norretia.roddyricch.thebox.popular.song;

import android.widget.Toast;

final class Audioplayer_1588306299_618940023e$19 implements Runnable {
    final Audioplayer_1593993292_9440876062 this$0;

    Audioplayer_1588306299_618940023e$19(Audioplayer_1593993292_9440876062 activity) {
        this$0 = activity;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // The duration 1 equals Toast.LENGTH_LONG. No fields are set and dialog 2 is not shown.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
