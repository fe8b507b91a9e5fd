package com.norretia.roddyricch.thebox.popular.song;

final class Audioplayer_1588306299_618940023e$18 implements Runnable {
    final Audioplayer_1588306299_618940023e this$0;
    final AudioItem val$item;

    Audioplayer_1588306299_618940023e$18(Audioplayer_1588306299_618940023e activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audioplayer_1588306299_618940023e.access$5300(this$0);
        // Unlike the info listener, this calls access$5500 before the fields are filled. All
        // fields except title and path are blank.
        Audioplayer_1588306299_618940023e.access$5500(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoPath = val$item.path;
        Audioplayer_1588306299_618940023e.access$5100(this$0);
        this$0.infoReady = true;
        this$0.showDialog(2);
    }
}
