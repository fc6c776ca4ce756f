package com.belrobex.TFLOW;

final class Audio534061$17 implements TrackInfoCallback {
  final Audio534061 owner;
  final AudioItem item;
  
  
  
  Audio534061$17(final Audio534061 owner, final AudioItem item) {
    super();
    this.owner = owner;
    this.item = item;
  }


  
  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    /*
     * Remove the progress dialog and update the data which is to be displayed
     * in the dialog fields.
     */
    owner.removeDialog(3);

    // The reset comes first so it cannot wipe the fields assigned below. Shoutcast is always
    // cleared on this path, whether or not track info arrived.
    owner.resetTrackInfo();
    owner.trackInfoTitle = item.title;

    /* Without track info the artist, album and year stay empty */
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    /* Update the various views with the actual information */
    owner.refreshTrackInfoViews();

    owner.showingTrackInfo = true;

    owner.prepareTrackInfoDialog();
    // Views are refreshed and the dialog prepared only after every field is set, and this happens
    // before dialog 2 is shown.
    owner.showDialog(2);
  }
}
