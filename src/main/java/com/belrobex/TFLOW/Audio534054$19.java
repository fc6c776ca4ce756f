/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.belrobex.TFLOW;

import android.widget.Toast;

 final class Audio534054$19 implements Runnable {
	
	final Audio534054 owner;
	
	Audio534054$19(Audio534054 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
