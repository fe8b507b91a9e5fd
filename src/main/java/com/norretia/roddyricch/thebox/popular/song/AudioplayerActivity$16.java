package com.norretia.roddyricch.thebox.popular.song;

/**
 * Load listener bound to one AudioItem. onLoaded hands the item and result back to the activity.
 */
final class AudioplayerActivity$16 implements MediaRequest.LoadListener {
	
	AudioplayerActivity$16(AudioplayerActivity audioplayerActivity, AudioItem audioitem) {
		outer = audioplayerActivity;
		item = audioitem;
	}

	@Override
	public final void onLoaded(TrackResult trackresult) {
		AudioplayerActivity.access$3300(outer, item, trackresult);
	}

	@Override
	public final void onStatus(String s, int i) {
		// Only status codes -3 and -1 store s; all others are ignored.
		if (i == -3 || i == -1)
			outer.lastBadHtml = s;
	}

	final AudioplayerActivity outer;
	final AudioItem item;
}
