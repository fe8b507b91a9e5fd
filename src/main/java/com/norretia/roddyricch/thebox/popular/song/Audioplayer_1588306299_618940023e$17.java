package com.norretia.roddyricch.thebox.popular.song;

final class Audioplayer_1588306299_618940023e$17 implements TrackInfoTask.OnTrackInfoListener {
    final Audioplayer_1593993292_9440876062 this$0;
    final AudioItem val$item;

    Audioplayer_1588306299_618940023e$17(Audioplayer_1593993292_9440876062 activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(String title, String artist, String album, String year) {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = val$item.title;
        // No tags read give empty strings rather than nulls. The Shoutcast field is always cleared.
        if (title != null || artist != null || album != null || year != null) {
            this$0.trackInfoArtist = artist;
            this$0.trackInfoAlbum = album;
            this$0.trackInfoYear = year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        // showingTrackInfo is set before showDialog(2), so the dialog finds the fields filled.
        this$0.showingTrackInfo = true;
        this$0.pendingTrackInfoItem = null;
        this$0.showDialog(2);
    }
}
