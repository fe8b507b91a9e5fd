package com.norretia.roddyricch.thebox.popular.song;

import android.widget.Toast;

final class AudioplayerActivity$19
	implements Runnable
{

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// 1 equals Toast.LENGTH_LONG. Dialog 3 is removed first.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	AudioplayerActivity$19(AudioplayerActivity audioplayerActivity)
	{
		outer = audioplayerActivity;
	}

	final AudioplayerActivity outer;
}
