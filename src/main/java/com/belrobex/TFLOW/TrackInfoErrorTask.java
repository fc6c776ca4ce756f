/*
 * Runnable that removes the owning activity's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.belrobex.TFLOW;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	private final Audio534058 owner;

	TrackInfoErrorTask(Audio534058 audioActivity) {
		this.owner = audioActivity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
