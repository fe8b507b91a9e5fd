package com.norretia.roddyricch.thebox.popular.song;

/**
 * Load listener bound to one AudioItem. onResult hands the item and result back to the activity.
 */
final class AudioplayerActivity$16 implements MediaRequest.OnResultListener {
	
	AudioplayerActivity$16(Audioplayer_1593993292_9440876062 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result) {
		outer.showTrackInfo(item, result);
	}

	public final void onStatus(String source, int code) {
		// Only status codes -3 and -1 store source; all others are ignored.
		if (code == -3 || code == -1)
			outer.lastBadHtml = source;
	}

	final Audioplayer_1593993292_9440876062 outer;
	final AudioItem item;
}
