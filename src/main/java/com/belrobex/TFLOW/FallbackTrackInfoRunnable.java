/*
 * Shows track info built only from the item's own title and description, with artist, album, year
 * and shoutcast blank, after dismissing dialog 3, resuming then pausing the player and clearing
 * the web view, then opens dialog 2.
 */
package com.belrobex.TFLOW;

final class FallbackTrackInfoRunnable implements Runnable {

    final Audio534059 owner;

    final AudioItem item;

    FallbackTrackInfoRunnable(Audio534059 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resumePlayer();
        owner.pausePlayer();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.clearWebView();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
