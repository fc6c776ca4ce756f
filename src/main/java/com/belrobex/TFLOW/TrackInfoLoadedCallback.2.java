/*
 * Fills the owner's track-info fields when loaded info arrives: title and description come from
 * the item, artist, album and year from the loaded info or blank when it is null, and shoutcast is
 * always blank. It dismisses dialog 3, clears the web view, resumes then pauses the player and
 * opens dialog 2.
 */
package com.belrobex.TFLOW;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audio534059 owner;

    final AudioItem item;

    TrackInfoLoadedCallback(Audio534059 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.resumePlayer();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.clearWebView();
        owner.showingTrackInfo = true;
        owner.pausePlayer();
        owner.showDialog(2);
    }

}
