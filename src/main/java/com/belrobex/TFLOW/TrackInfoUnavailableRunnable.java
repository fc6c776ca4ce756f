/*
 * When run, removes dialog 3 from the activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.belrobex.TFLOW;

import android.widget.Toast;

final class TrackInfoUnavailableRunnable implements Runnable
{
	final Audio534055 activity;
	
	TrackInfoUnavailableRunnable(Audio534055 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
