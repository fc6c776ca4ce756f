/*
 * Fills the outer object's track-info fields from the item and the arriving track info. It then
 * refreshes the text, starts the refresh spinner and replaces dialog 3 with dialog 2.
 */
package com.belrobex.TFLOW;

final class Audio534056$17 implements TrackInfoCallback {
    final Audio534056 outer;
    final AudioItem item;

    Audio534056$17(Audio534056 audiovar, AudioItem audioitem) {
        outer = audiovar;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.resetBlink();
        outer.trackInfoTitle = item.title;
        // A null result blanks artist, album and year so that values from an earlier item do not
        // remain.
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoText();
        outer.showingTrackInfo = true;
        outer.startRefreshSpinner();
        outer.showDialog(2);
    }
}
