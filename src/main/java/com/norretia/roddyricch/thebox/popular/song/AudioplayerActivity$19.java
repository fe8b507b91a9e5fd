/*
 * Runnable that closes the activity's progress dialog and shows a long toast saying the track info
 * could not be fetched, holding only the activity reference.
 */
package com.norretia.roddyricch.thebox.popular.song;

import android.widget.Toast;

final class AudioplayerActivity$19
	implements Runnable
{

	@Override
	public final void run()
	{
		outer.removeDialog(Audioplayer_1593993292_9440876062.DIALOG_PROGRESS);
		// The progress dialog is removed first.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	AudioplayerActivity$19(Audioplayer_1593993292_9440876062 activity)
	{
		outer = activity;
	}

	final Audioplayer_1593993292_9440876062 outer;
}
