/*
 * Runnable that removes dialog 3 from the owner and shows a long toast saying track info could not
 * be obtained.
 */
package com.belrobex.TFLOW;

import android.widget.Toast;

final class Audio534061$19 implements Runnable {
  final Audio534061 owner;
  
  
  
  Audio534061$19(final Audio534061 owner) {
    super();
    this.owner = owner;
  }

  
  @Override
  public final void run() {
    owner.removeDialog(3);
    
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
