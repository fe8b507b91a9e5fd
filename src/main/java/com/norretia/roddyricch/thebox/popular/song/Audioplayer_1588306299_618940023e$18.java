package com.norretia.roddyricch.thebox.popular.song;

final class Audioplayer_1588306299_618940023e$18 implements Runnable {
    final Audioplayer_1593993292_9440876062 this$0;
    final AudioItem val$item;

    Audioplayer_1588306299_618940023e$18(Audioplayer_1593993292_9440876062 activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        // Unlike the info listener, this clears the pending item before the fields are filled. All
        // fields except title and description are blank.
        this$0.pendingTrackInfoItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
