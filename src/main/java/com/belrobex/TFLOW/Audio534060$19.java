/*
 * Removes dialog 3 and shows a long toast with unable_to_get_track_info, using owner as the
 * Context.
 */
package com.belrobex.TFLOW;

import android.widget.Toast;

final class Audio534060$19 implements Runnable {
	final Audio534060 owner;

	Audio534060$19(Audio534060 audio) {
		this.owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
