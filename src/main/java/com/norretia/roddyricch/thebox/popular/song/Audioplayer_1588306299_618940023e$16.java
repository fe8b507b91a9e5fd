package com.norretia.roddyricch.thebox.popular.song;

final class Audioplayer_1588306299_618940023e$16 implements MediaRequest.LoadListener {
    final Audioplayer_1588306299_618940023e this$0;
    final AudioItem val$item;

    Audioplayer_1588306299_618940023e$16(Audioplayer_1588306299_618940023e activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onLoaded(MediaResponse response) {
        // The item captured at construction is passed along, so the response stays paired with the
        // item that was requested.
        Audioplayer_1588306299_618940023e.access$3300(this$0, val$item, response);
    }

    @Override
    public final void onStatus(String source, int code) {
        // Only the codes -3 and -1 keep the source
        if (code == -3 || code == -1) {
            // Any other code leaves errorSource unchanged, so an earlier value remains.
            this$0.errorSource = source;
        }
    }
}
