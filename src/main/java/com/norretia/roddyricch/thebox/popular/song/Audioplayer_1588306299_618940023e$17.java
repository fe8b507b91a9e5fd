package com.norretia.roddyricch.thebox.popular.song;

final class Audioplayer_1588306299_618940023e$17 implements TrackInfoTask.OnTrackInfoListener {
    final Audioplayer_1593993292_9440876062 outer;
    final AudioItem item;

    Audioplayer_1588306299_618940023e$17(Audioplayer_1593993292_9440876062 activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(String title, String artist, String album, String year) {
        outer.removeDialog(Audioplayer_1593993292_9440876062.DIALOG_PROGRESS);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        // No tags read give empty strings rather than nulls. The Shoutcast field is always cleared.
        if (title != null || artist != null || album != null || year != null) {
            outer.trackInfoArtist = artist;
            outer.trackInfoAlbum = album;
            outer.trackInfoYear = year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        // showingTrackInfo is set before the dialog is shown, so the dialog finds the fields filled.
        outer.showingTrackInfo = true;
        outer.pendingTrackInfoItem = null;
        outer.showDialog(Audioplayer_1593993292_9440876062.DIALOG_TRACK_INFO);
    }
}
