package com.norretia.roddyricch.thebox.popular.song;

final class AudioplayerActivity$18
	implements Runnable
{

	/**
	 * Same display as onTrackInfo with no TrackInfo. Here access$5500 runs before the fields are
	 * filled rather than after.
	 */
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		AudioplayerActivity.access$5300(outer);
		AudioplayerActivity.access$5500(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		AudioplayerActivity.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	AudioplayerActivity$18(AudioplayerActivity audioplayerActivity, AudioItem audioitem)
	{
		outer = audioplayerActivity;
		item = audioitem;
	}

	final AudioplayerActivity outer;
	final AudioItem item;
}
