/*
 * Receives track info for one audio item and shows it: it removes dialog 3, resets the owner's
 * track-info fields, fills them from the item and the result, refreshes the view and opens dialog
 * 2.
 */
package com.belrobex.TFLOW;

final class Audio534062_17 implements TrackInfoCallback {
    final Audio534062 owner;
    final AudioItem item;

    Audio534062_17(Audio534062 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio534062.clearTrackInfoState(owner);
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank; title and
        // description always come from the item, and the Shoutcast field is always blank.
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
        Audio534062.refreshTrackInfoView(owner);
        owner.showingTrackInfo = true;
        Audio534062.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
