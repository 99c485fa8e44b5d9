package com.PelreTo.bestsongsi;

import android.widget.Toast;

final class Audio540415$19
	implements Runnable
{
	final Audio540415 this$0;

	Audio540415$19(Audio540415 audio540415)
	{
		this$0 = audio540415;
	}
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Closes the progress dialog; a duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
