package com.norretia.roddyricch.thebox.popular.song;

final class Audioplayer_1588306299_618940023e$18 implements Runnable {
    final Audioplayer_1593993292_9440876062 outer;
    final AudioItem item;

    Audioplayer_1588306299_618940023e$18(Audioplayer_1593993292_9440876062 activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audioplayer_1593993292_9440876062.DIALOG_PROGRESS);
        outer.trackInfoTask = null;
        // Unlike the info listener, this clears the pending item before the fields are filled. All
        // fields except title and description are blank.
        outer.pendingTrackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(Audioplayer_1593993292_9440876062.DIALOG_TRACK_INFO);
    }
}
