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
			// The progress dialog is removed before the track-info dialog is shown.
			outer.removeDialog(Audioplayer_1593993292_9440876062.DIALOG_PROGRESS);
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
			outer.showDialog(Audioplayer_1593993292_9440876062.DIALOG_TRACK_INFO);
	}

	AudioplayerActivity$17(Audioplayer_1593993292_9440876062 activity, AudioItem item)
	{
		outer = activity;
		this.item = item;
	}

	final Audioplayer_1593993292_9440876062 outer;
	final AudioItem item;
}
