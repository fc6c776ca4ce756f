/*
 * Fills the owner's track fields from a TrackInfo result and shows dialog 2. A null result leaves
 * artist, album and year empty, while the title and description always come from the AudioItem.
 */
package com.belrobex.TFLOW;

final class TrackInfoDialogCallback implements TrackInfoCallback {

    final Audio534063 owner;
    final AudioItem item;

    TrackInfoDialogCallback(Audio534063 context, AudioItem audioItem) {
        owner = context;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo info) {
        owner.removeDialog(3);

        owner.clearTrackInfo();
        owner.trackTitle = item.title;
        if (info != null) {
            owner.trackArtist = info.artist;
            owner.trackAlbum = info.album;
            owner.trackYear = info.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.updateTrackInfoDialog();
        owner.showingTrackInfo = true;
        // Cleared only after the fields are set, just before the dialog is shown.
        owner.clearFetchInProgress();
        owner.showDialog(2);
    }
}
