package com.norretia.roddyricch.thebox.popular.song;

final class AudioplayerActivity$17
	implements InfoListener
{

	/**
	 * A null trackinfo leaves artist, album and year empty. The title and description always come
	 * from item, and the Shoutcast field is always cleared.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
			// Dialog 3 is removed before dialog 2 is shown.
			outer.removeDialog(3);
			AudioplayerActivity.access$5300(outer);
			outer.trackInfoTitle = item.title;
			if (trackinfo != null)
			{
				outer.trackInfoArtist = trackinfo.artist;
				outer.trackInfoAlbum = trackinfo.album;
				outer.trackInfoYear = trackinfo.year;
			} else
			{
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoYear = "";
			}
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			AudioplayerActivity.access$5100(outer);
			outer.showingTrackInfo = true;
			AudioplayerActivity.access$5500(outer);
			outer.showDialog(2);
	}

	AudioplayerActivity$17(AudioplayerActivity audioplayerActivity, AudioItem audioitem)
	{
		outer = audioplayerActivity;
		item = audioitem;
	}

	final AudioplayerActivity outer;
	final AudioItem item;
}
