/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.belrobex.TFLOW;

import android.widget.Toast;

final class Audio534062_19 implements Runnable {
    final Audio534062 owner;

    Audio534062_19(Audio534062 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
