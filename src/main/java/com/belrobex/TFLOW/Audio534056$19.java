/*
 * Removes dialog 3 and shows a long toast (duration 1, Toast.LENGTH_LONG) saying track info is
 * unavailable.
 */
package com.belrobex.TFLOW;

import android.widget.Toast;

final class Audio534056$19 implements Runnable {
    final Audio534056 outer;

    Audio534056$19(Audio534056 audiovar) {
        outer = audiovar;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
