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

	AudioplayerActivity$19(Audioplayer_1593993292_9440876062 audioplayerActivity)
	{
		outer = audioplayerActivity;
	}

	final Audioplayer_1593993292_9440876062 outer;
}
