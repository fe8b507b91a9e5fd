package com.norretia.roddyricch.thebox.popular.song;

final class AudioplayerActivity$18
	implements Runnable
{

	/**
	 * Same display as onTrackInfo with no tags. Here the pending item is cleared before the fields
	 * are filled rather than after.
	 */
	@Override
	public final void run()
	{
		outer.removeDialog(Audioplayer_1593993292_9440876062.DIALOG_PROGRESS);
		outer.trackInfoTask = null;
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

	AudioplayerActivity$18(Audioplayer_1593993292_9440876062 activity, AudioItem item)
	{
		outer = activity;
		this.item = item;
	}

	final Audioplayer_1593993292_9440876062 outer;
	final AudioItem item;
}
