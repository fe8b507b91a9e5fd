package com.norretia.roddyricch.thebox.popular.song;

final class Audioplayer_1588306299_618940023e$17 implements InfoListener {
    final Audioplayer_1588306299_618940023e this$0;
    final AudioItem val$item;

    Audioplayer_1588306299_618940023e$17(Audioplayer_1588306299_618940023e activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo info) {
        this$0.removeDialog(3);
        Audioplayer_1588306299_618940023e.access$5300(this$0);
        this$0.infoTitle = val$item.title;
        // A null info gives empty strings rather than nulls. The comment is always cleared.
        if (info != null) {
            this$0.infoArtist = info.artist;
            this$0.infoAlbum = info.album;
            this$0.infoGenre = info.genre;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoPath = val$item.path;
        Audioplayer_1588306299_618940023e.access$5100(this$0);
        // infoReady is set before showDialog(2), so the dialog finds the fields filled.
        this$0.infoReady = true;
        Audioplayer_1588306299_618940023e.access$5500(this$0);
        this$0.showDialog(2);
    }
}
