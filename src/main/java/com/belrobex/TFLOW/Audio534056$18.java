/*
 * Shows dialog 2 for an item without track data. It removes dialog 3, starts the spinner, takes
 * title and description from the item, and blanks artist, album, year and Shoutcast before
 * refreshing the text.
 */
package com.belrobex.TFLOW;

final class Audio534056$18 implements Runnable {
    final Audio534056 outer;
    final AudioItem item;

    Audio534056$18(Audio534056 audiovar, AudioItem audioitem) {
        outer = audiovar;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetBlink();
        outer.startRefreshSpinner();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoText();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
