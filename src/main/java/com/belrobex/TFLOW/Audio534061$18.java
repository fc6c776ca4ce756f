package com.belrobex.TFLOW;

final class Audio534061$18 implements Runnable {
  final Audio534061 owner;
  final AudioItem item;
  
  
  
  Audio534061$18(final Audio534061 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  
  @Override
  public final void run() {
    /*
     * Remove the progress dialog and update the data which is to be displayed
     * in the dialog fields
     */
    owner.removeDialog(3);
    
    owner.resetTrackInfo();

    // Here the dialog is prepared before the fields are set. Artist, album, year and shoutcast are
    // always empty on this path.
    owner.prepareTrackInfoDialog();
    
    /* Initialize the various fields displayed in the Dialog */
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    /* Update the various views with the actual information */
    owner.refreshTrackInfoViews();
    
    owner.showingTrackInfo = true;
    
    owner.showDialog(2);
  }
}
