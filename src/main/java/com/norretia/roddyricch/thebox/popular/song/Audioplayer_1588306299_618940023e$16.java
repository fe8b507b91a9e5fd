package com.norretia.roddyricch.thebox.popular.song;

final class Audioplayer_1588306299_618940023e$16 implements MediaRequest.OnResultListener {
    final Audioplayer_1593993292_9440876062 outer;
    final AudioItem item;

    Audioplayer_1588306299_618940023e$16(Audioplayer_1593993292_9440876062 activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult response) {
        // The item captured at construction is passed along, so the response stays paired with the
        // item that was requested.
        outer.showTrackInfo(item, response);
    }

    public final void onStatus(String source, int code) {
        // Only the codes -3 and -1 keep the source
        if (code == -3 || code == -1) {
            // Any other code leaves lastBadHtml unchanged, so an earlier value remains.
            outer.lastBadHtml = source;
        }
    }
}
