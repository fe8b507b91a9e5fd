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
		outer.removeDialog(3);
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
		outer.showDialog(2);
	}

	AudioplayerActivity$18(Audioplayer_1593993292_9440876062 audioplayerActivity, AudioItem audioitem)
	{
		outer = audioplayerActivity;
		item = audioitem;
	}

	final Audioplayer_1593993292_9440876062 outer;
	final AudioItem item;
}
