/*
 * Removes dialog 3 from its owner and shows the unable_to_get_track_info string as a long toast
 * (duration 1 is Toast.LENGTH_LONG).
 */
package com.belrobex.TFLOW;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {

    final Audio534063 owner;

    UnableToGetInfoRunnable(Audio534063 context) {
        owner = context;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
