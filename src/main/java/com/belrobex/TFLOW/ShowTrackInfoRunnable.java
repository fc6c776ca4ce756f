/*
 * Runnable that removes dialog 3 from its Audio534063 owner and fills the track fields from the
 * AudioItem title and description, blanking artist, album, year and shoutcast.
 */
package com.belrobex.TFLOW;

final class ShowTrackInfoRunnable implements Runnable {

    final Audio534063 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio534063 context, AudioItem audioItem) {
        owner = context;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.clearFetchInProgress();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        // Refreshed before showDialog so dialog 2 opens with the new fields.
        owner.updateTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
