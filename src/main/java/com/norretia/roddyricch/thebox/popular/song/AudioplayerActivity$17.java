package com.norretia.roddyricch.thebox.popular.song;

final class AudioplayerActivity$17
	implements TrackInfoTask.OnTrackInfoListener
{

	/**
	 * No tags read leave artist, album and year empty. The title and description always come
	 * from item, and the Shoutcast field is always cleared.
	 */
	@Override
	public final void onTrackInfo(String title, String artist, String album, String year)
	{
			// Dialog 3 is removed before dialog 2 is shown.
			outer.removeDialog(3);
			outer.trackInfoTask = null;
			outer.trackInfoTitle = item.title;
			if (title != null || artist != null || album != null || year != null)
			{
				outer.trackInfoArtist = artist;
				outer.trackInfoAlbum = album;
				outer.trackInfoYear = year;
			} else
			{
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoYear = "";
			}
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.trackInfoScrollY = 0;
			outer.showingTrackInfo = true;
			outer.pendingTrackInfoItem = null;
			outer.showDialog(2);
	}

	AudioplayerActivity$17(Audioplayer_1593993292_9440876062 audioplayerActivity, AudioItem audioitem)
	{
		outer = audioplayerActivity;
		item = audioitem;
	}

	final Audioplayer_1593993292_9440876062 outer;
	final AudioItem item;
}
