package com.norretia.roddyricch.thebox.popular.song;

/**
 * Load listener bound to one AudioItem. onResult hands the item and result back to the activity.
 */
final class AudioplayerActivity$16 implements MediaRequest.OnResultListener {
	
	AudioplayerActivity$16(Audioplayer_1593993292_9440876062 audioplayerActivity, AudioItem audioitem) {
		outer = audioplayerActivity;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackResult trackresult) {
		outer.showTrackInfo(item, trackresult);
	}

	public final void onStatus(String s, int i) {
		// Only status codes -3 and -1 store s; all others are ignored.
		if (i == -3 || i == -1)
			outer.lastBadHtml = s;
	}

	final Audioplayer_1593993292_9440876062 outer;
	final AudioItem item;
}
